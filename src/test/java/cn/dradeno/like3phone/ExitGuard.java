/*
 * Keeps System.exit from ending the test JVM and records that it was called. install() puts the
 * guard in place of the current security manager and keeps that manager, and uninstall() restores
 * it, so the two calls must bracket the code that may exit. checkExit counts down a one-shot latch
 * before it throws, so awaitExit and hasExited can see the attempt even though the exit is
 * refused.
 */
package cn.dradeno.like3phone;

import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Keeps ActivityStack.exitApp's System.exit from ending the test JVM: the exit is refused with a
 * SecurityException (exitApp swallows it) and recorded. Everything else stays allowed.
 */
public final class ExitGuard extends SecurityManager {

    private final SecurityManager previous;
    /**
     * A count of 1: the first exit opens the latch, and any later exit leaves it at zero.
     */
    private final CountDownLatch exited = new CountDownLatch(1);

    private ExitGuard(SecurityManager previous) {
        this.previous = previous;
    }

    @SuppressWarnings("removal")
    public static ExitGuard install() {
        ExitGuard guard = new ExitGuard(System.getSecurityManager());
        System.setSecurityManager(guard);
        return guard;
    }

    @SuppressWarnings("removal")
    public void uninstall() {
        System.setSecurityManager(previous);
    }

    public boolean awaitExit(long millis) throws InterruptedException {
        return exited.await(millis, TimeUnit.MILLISECONDS);
    }

    public boolean hasExited() {
        return exited.getCount() == 0;
    }

    @Override
    public void checkExit(int status) {
        exited.countDown();
        throw new SecurityException("System.exit(" + status + ") kept from the test JVM");
    }

    /**
     * Both overrides are empty, so every check other than exit is let through.
     */
    @Override
    public void checkPermission(Permission perm) {
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
    }
}
