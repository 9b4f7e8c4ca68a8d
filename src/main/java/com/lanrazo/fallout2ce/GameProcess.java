package com.lanrazo.fallout2ce;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.List;

final class GameProcess {

    private GameProcess() {
    }

    static String closeAction(Context ctx) {
        return ctx.getPackageName() + ".CLOSE_GAME";
    }

    static String permission(Context ctx) {
        return ctx.getPackageName() + ".UPDATE_INSTALL";
    }

    /** True if a process named after the package is alive. */
    static boolean isRunning(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (p.processName.equals(ctx.getPackageName())) return true;
            }
        }
        return false;
    }

    /**
     * Terminate the game process. Sends the close broadcast first;
     * if the process does not exit in time, kills it. Returns true once the process is gone.
     */
    static boolean close(Context ctx) {
        int pid = pid(ctx);
        if (pid <= 0) return true;

        // Only receivers in this package holding the permission get the broadcast.
        ctx.sendBroadcast(new Intent(closeAction(ctx))
                .setPackage(ctx.getPackageName()), permission(ctx));
        // 40 polls of 100 ms give about 4 s for a clean exit; after the kill, about 3 s more.
        if (waitForExit(ctx, pid, 40)) return true;

        android.os.Process.killProcess(pid);
        return waitForExit(ctx, pid, 30);
    }

    private static int pid(Context ctx) {
        ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo p : procs) {
                if (p.processName.equals(ctx.getPackageName())) return p.pid;
            }
        }
        // Zero means not found; callers treat pid <= 0 as already exited.
        return 0;
    }

    /** Wait up to ~15s for the game process to exit, if it is running. */
    static boolean waitForExit(Context ctx) {
        return waitForExit(ctx, 150);
    }

    private static boolean waitForExit(Context ctx, int attempts) {
        int pid = pid(ctx);
        return pid <= 0 || waitForExit(ctx, pid, attempts);
    }

    private static boolean waitForExit(Context ctx, int pid, int attempts) {
        File proc = new File("/proc/" + pid);
        for (int i = 0; i < attempts; i++) {
            // Both checks must pass: this pid's /proc entry is gone and no process carries the
            // package name, so a relaunch under a new pid keeps waiting.
            if (!proc.exists() && !isRunning(ctx)) return true;
            // An interrupt ends the wait early and reports the process as still alive.
            try { Thread.sleep(100); } catch (InterruptedException ignored) { break; }
        }
        return false;
    }
}
