/*
 * Invokes a named no-argument method by reflection. It walks from the target's runtime class up
 * through each superclass, so private methods declared in a parent are found too. Call
 * setAccessible before execute to reach non-public methods.
 */
package com.rensaria.micro.helper;

import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * Calls a no-argument method by name, looked up on the target's class and its superclasses.
     */
    public static class MethodBuilder {
        private final Object target;
        private final String methodName;
        private boolean accessible;

        public MethodBuilder(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
        }

        public MethodBuilder setAccessible() {
            accessible = true;
            return this;
        }

        public Object execute() throws Exception {
            // The nearest declaration wins, so a subclass override shadows the parent's method;
            // exceptions thrown by the invoked method escape from invoke rather than being caught
            // here.
            for (Class<?> clazz = target.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
                try {
                    Method method = clazz.getDeclaredMethod(methodName);
                    method.setAccessible(accessible);
                    return method.invoke(target);
                } catch (NoSuchMethodException e) {
                    //再找父类
                }
            }
            // Reached only when no class in the chain declares a zero-parameter method of this
            // name.
            throw new NoSuchMethodException(methodName);
        }
    }
}
