/*
 * An order of the example model.
 */
package com.example.orders.model;

public class Order {

	private String id;

	public String getId() {
		return id;
	}
}
