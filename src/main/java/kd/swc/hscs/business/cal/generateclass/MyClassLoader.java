/*
 * Class loader that only delegates to the given parent loader.
 */
package kd.swc.hscs.business.cal.generateclass;

/**
 * 生成计算类的类加载器：每次生成用一个新的加载器，同名的计算类可以再次定义
 */
public class MyClassLoader extends ClassLoader {
    public MyClassLoader(ClassLoader parent) {
        super(parent);
    }
}
