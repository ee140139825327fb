package standin;

import java.lang.reflect.Method;

/*
 * Entry point of the stand-in servers (CloudServer stands in for the app's cloud servers).
 * start() starts them once per JVM: Robolectric gives every sandbox its own class loader, so the
 * servers are loaded through the system class loader, where their state is shared by the whole JVM,
 * and the JVM-wide System property "standin.started" marks them as running.
 */
public final class StandIns {
    private static final String STARTED = "standin.started";

    private StandIns() {
    }

    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) {
                return;
            }
            call("start");
            System.setProperty(STARTED, "true");
        }
    }

    /** The last verification code the cloud stand-in sent to the account (its "mailbox"), or null. */
    public static String verificationCode(String account) {
        return (String) call("verificationCode", account);
    }

    private static Object call(String name, String... args) {
        try {
            Class<?> c = Class.forName("standin.CloudServer", true, ClassLoader.getSystemClassLoader());
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            Method m = c.getMethod(name, types);
            return m.invoke(null, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stand-in servers: " + name, e);
        }
    }
}
