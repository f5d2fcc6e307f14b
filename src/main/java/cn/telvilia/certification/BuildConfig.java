package cn.telvilia.certification;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
