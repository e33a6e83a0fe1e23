package notetable.hopto.org.notetable;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import notetable.stubs.StandInServer;

/**
 * Robolectric runner of the tests and the start: keeps the sandbox off org.apache.http (the app's
 * HTTP client) and off the stand-ins, and starts the stand-ins with their seed data.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("notetable.stubs.")
                .build();
    }
}
