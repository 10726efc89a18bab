/*
 * Drives OrderlyCallsWebDeployer through the servlet context start and stop callbacks, using a
 * stub ServletContext. The tests check that start creates the configured service, and that stop
 * shuts it down and clears the OrderlyCalls instance. With the reuse parameter set to true, the
 * same service object is expected to survive a stop followed by a restart.
 */
package com.evdelix.orderlycalls;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.examples.ExampleService;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.Before;
import org.junit.Test;

public class OrderlyCallsWebDeployerTest {

	OrderlyCallsWebDeployer deployer = new OrderlyCallsWebDeployer();

	@Before
	public void setUp() {
		OrderlyCalls.setInstance(null);
	}

	/** A context as the container hands it over, with the parameters and a config resource. */
	static ServletContextEvent event(String reuse) {
		String config = "<OrderlyCalls>" + OrderlyCallsTest.DEFINITIONS + "<Services>" + OrderlyCallsTest.EXAMPLE
				+ "</Services></OrderlyCalls>";
		// A dynamic Proxy stands in for ServletContext. It serves the config only for
		// getResourceAsStream of the config path. For getInitParameter it returns the reuse flag
		// for OrderlyCallsReuseServices and the config path for any other name. Every other method
		// gets null.
		ServletContext context = (ServletContext)Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class[] {ServletContext.class}, (proxy, method, args) -> {
					if (method.getName().equals("getResourceAsStream") && args[0].equals("/WEB-INF/OrderlyCalls.xml")) {
						return new ByteArrayInputStream(config.getBytes("UTF-8"));
					}
					if (method.getName().equals("getInitParameter")) {
						return args[0].equals("OrderlyCallsReuseServices") ? reuse : "/WEB-INF/OrderlyCalls.xml";
					}
					return null;
				});
		return new ServletContextEvent(context);
	}

	@Test
	public void startCreatesTheServicesAndStopShutsThemDown() {
		deployer.contextInitialized(event("false"));
		ExampleService service = (ExampleService)OrderlyCalls.getService("example");
		assertTrue(service.authenticate("ann", "pw"));

		deployer.contextDestroyed(event("false"));
		assertFalse(service.isRunning());
		// After stop without reuse, the static instance field is expected to be null.
		assertNull(OrderlyCalls.instance);
	}

	@Test
	public void withReuseTheServicesOutliveARestart() {
		deployer.contextInitialized(event("true"));
		ExampleService service = (ExampleService)OrderlyCalls.getService("example");
		assertNotNull(service);

		deployer.contextDestroyed(event("true"));
		deployer.contextInitialized(event("true"));
		// With reuse, the restart hands back the very same object, and that object still
		// authenticates, so it was never stopped.
		assertSame(service, OrderlyCalls.getService("example"));
		assertTrue(service.authenticate("ann", "pw"));
		OrderlyCalls.shutdown();
	}
}
