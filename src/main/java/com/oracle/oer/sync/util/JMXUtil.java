/*
 * Writes MBeans from a JMX connection as text. printAllMbeans queries every registered MBean and
 * writes each one to a fixed file. Each printObject overload prints the MBean's name, then one
 * tab-indented "name = value" line per attribute listed in its MBeanInfo.
 */
package com.oracle.oer.sync.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public class JMXUtil
{

    public JMXUtil()
    {
    }

    public void printAllMbeans(MBeanServerConnection mbconn)
        throws Exception
    {
        // The path is fixed, and each call overwrites the file.
        FileOutputStream w = new FileOutputStream(new File("c:/temp/mbeansOSBr.txt"));
        PrintStream pw = new PrintStream(w);

        try
        {
            // A null name pattern and a null query match every registered MBean.
            Set<ObjectInstance> ois = mbconn.queryMBeans(null, null);

            for (ObjectInstance oi : ois)
                printObject(mbconn, oi, pw);
        }
        finally
        {
            pw.close();
            w.close();
        }
    }

    /**
     * An error from getMBeanInfo propagates, while an error reading attribute values prints a
     * single error line in their place.
     */
    public void printObject(MBeanServerConnection mbconn, ObjectInstance oi, PrintStream pw)
        throws Exception
    {
        pw.println(oi);

        MBeanInfo info = mbconn.getMBeanInfo(oi.getObjectName());

        MBeanAttributeInfo[] attributes = info.getAttributes();

        String[] attrNames = new String[attributes.length];

        for (int i = 0; i < attributes.length; i++)
            attrNames[i] = attributes[i].getName();

        try
        {
            // getAttributes returns only the attributes it could read, so unreadable ones are left
            // out without any error line.
            AttributeList attrs = mbconn.getAttributes(oi.getObjectName(), attrNames);

            for (Object attrObj : attrs)
            {
                Attribute attr = (Attribute)attrObj;
                pw.println("\t" + attr.getName() + " = " + attr.getValue());
            }
        }
        catch (Exception e)
        {
            pw.println("\t(Error receiving attrs)");
        }
    }

    /**
     * Does the same as the ObjectInstance overload, starting from a bare name.
     */
    public void printObject(MBeanServerConnection mbconn, ObjectName oname, PrintStream pw)
        throws Exception
    {
        pw.println(oname);

        MBeanInfo info = mbconn.getMBeanInfo(oname);

        MBeanAttributeInfo[] attributes = info.getAttributes();

        String[] attrNames = new String[attributes.length];

        for (int i = 0; i < attributes.length; i++)
            attrNames[i] = attributes[i].getName();

        try
        {
            AttributeList attrs = mbconn.getAttributes(oname, attrNames);

            for (Object attrObj : attrs)
            {
                Attribute attr = (Attribute)attrObj;
                pw.println("\t" + attr.getName() + " = " + attr.getValue());
            }
        }
        catch (Exception e)
        {
            pw.println("\t(Error receiving attrs)");
        }
    }
}
