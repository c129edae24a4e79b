// Stand-in for the host platform's language: one language for the run.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
