/*
 * Launches an OSGi framework found through ServiceLoader and installs the Eclipse runtime bundles
 * from target/bundles. It also installs this project's target/classes as a bundle, starts it and
 * checks it becomes active. It then reaches the activator through the bundle's own class loader
 * and sends a warning through its log field. Finally it waits for that entry at the framework's
 * LogReaderService. The framework is stopped in finally, whether or not the checks pass.
 */
package org.welrano.bytecode;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogLevel;
import org.osgi.service.log.LogReaderService;

/** The plug-in started by Equinox from its bundle manifest, with the Eclipse runtime. */
public class PluginTest {

    /**
     * The install loop keeps only the last bundle here, org.eclipse.core.runtime, and that is the
     * one started explicitly. The others are installed so it can resolve.
     */
    static final String[] RUNTIME = { "org.eclipse.equinox.common", "org.eclipse.core.jobs", "org.eclipse.equinox.registry",
            "org.eclipse.equinox.preferences", "org.osgi.service.prefs", "org.eclipse.core.contenttype",
            "org.eclipse.equinox.app", "org.eclipse.core.runtime" };

    @Test
    public void frameworkStartsThePlugin(@TempDir Path dir) throws Exception {
        Map<String, String> config = new HashMap<>();
        // Storage and the instance area both sit under the JUnit temp directory, so each run
        // starts with an empty bundle cache and workspace.
        config.put(Constants.FRAMEWORK_STORAGE, dir.resolve("storage").toString());
        config.put("osgi.instance.area", dir.resolve("workspace").toUri().toString());
        // Takes the first FrameworkFactory on the class path. With none present, next() throws
        // NoSuchElementException.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        try {
            BundleContext context = framework.getBundleContext();
            Bundle runtime = null;
            for (String name : RUNTIME)
                runtime = context.installBundle("reference:" + Path.of("target/bundles", name + ".jar").toUri());
            Bundle plugin = context.installBundle("reference:" + Path.of("target/classes").toUri());
            runtime.start();
            plugin.start();
            assertEquals(Bundle.ACTIVE, plugin.getState());
            assertEquals("org.welrano.bytecode", plugin.getSymbolicName());

            Class<?> activator = plugin.loadClass(Activator.class.getName());
            // A different Class object shows the activator was loaded by the bundle's class
            // loader, not the test's. The calls below therefore reach the instance the framework
            // created.
            assertNotSame(Activator.class, activator);
            // The methods are called reflectively because the bundle's Activator type is not the
            // test's Activator and cannot be cast to it.
            Object shared = activator.getMethod("getDefault").invoke(null);
            assertSame(plugin, activator.getMethod("getBundle").invoke(shared));

            // The listener is registered before the warning is sent so the entry cannot be missed.
            // Delivery may happen on another thread, hence the blocking queue.
            BlockingQueue<LogEntry> entries = new LinkedBlockingQueue<>();
            context.getService(context.getServiceReference(LogReaderService.class)).addLogListener(entries::add);
            Object log = activator.getField("log").get(shared);
            log.getClass().getMethod("warning", Throwable.class).invoke(log, new Exception("warned in the framework"));
            LogEntry entry;
            // Other bundles may log too, so entries are skipped until the expected message
            // arrives. A 10-second poll that times out yields null, which ends the loop and fails
            // the assertNotNull.
            do
                entry = entries.poll(10, TimeUnit.SECONDS);
            while (entry != null && !"warned in the framework".equals(entry.getMessage()));
            assertNotNull(entry, "the warning reaches the framework's log");
            assertEquals(LogLevel.WARN, entry.getLogLevel());
            assertEquals(plugin, entry.getBundle());
        } finally {
            framework.stop();
            // waitForStop bounds shutdown to 10 seconds before the temp directory is removed.
            framework.waitForStop(10000);
        }
    }
}
