/*
 * Holds one program-wide static boolean flag, false until some caller sets it.
 */
package app.config;

/**
 * 程序标识位
 */
public class AppFlags {

    public static boolean enabled;

}
