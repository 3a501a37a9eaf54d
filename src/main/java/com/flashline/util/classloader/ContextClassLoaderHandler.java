package com.flashline.util.classloader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Proxy handler that runs every call on the target with a given context class loader, restoring
 * the previous one afterwards. Exceptions of the target are rethrown as they are.
 */
public final class ContextClassLoaderHandler implements InvocationHandler {

    private final Object target;
    private final ClassLoader loader;

    private ContextClassLoaderHandler(Object target, ClassLoader loader) {
        this.target = target;
        this.loader = loader;
    }

    public static Object wrap(Object target, ClassLoader loader, Class<?>[] interfaces) {
        return Proxy.newProxyInstance(loader, interfaces, new ContextClassLoaderHandler(target, loader));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }
}
