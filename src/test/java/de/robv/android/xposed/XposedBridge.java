package de.robv.android.xposed;

// Test stand-in: its presence on the classpath is what a hooked process looks like to SecurityChecks.
public class XposedBridge {
}
