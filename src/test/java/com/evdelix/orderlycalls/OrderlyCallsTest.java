/*
 * Tests the OrderlyCalls entry points: loading services from XML held in memory, rejecting
 * malformed configs, stopping services newest first, finding services by name, and main reading a
 * config file. Each test starts with a cleared OrderlyCalls instance and attaches a recording
 * Handler to two named Loggers, so assertions can match exact log text, including the
 * ServiceLogger prefix. tearDown shuts the services down and detaches the handler, so records do
 * not leak into the next test.
 */
package com.evdelix.orderlycalls;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Settings;
import com.evdelix.orderlycalls.examples.ExampleService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OrderlyCallsTest {

	/**
	 * Maps the XML tag Example to ExampleService. OrderlyCallsWebDeployerTest reuses this string,
	 * so a change here affects both test classes.
	 */
	static final String DEFINITIONS = "<Definitions><DefineService tag='Example'"
			+ " class='com.evdelix.orderlycalls.examples.ExampleService'/></Definitions>";
	static final String EXAMPLE = "<Example name='example' username='ann' password='pw'/>";

	/**
	 * Holds only each record's message text, in arrival order. ServiceLogger has already prepended
	 * its prefix before publish runs, so the entries read like "ExampleService:example: ...".
	 */
	List<String> logged = new ArrayList<>();
	Handler recorder = new Handler() {
		public void publish(LogRecord record) {
			logged.add(record.getMessage());
		}
		public void flush() {}
		public void close() {}
	};
	/**
	 * The handler goes on these named Loggers rather than on any ServiceLogger. Each ServiceLogger
	 * is a fresh child of the Logger with the same name, so its records reach the handler through
	 * that parent.
	 */
	Logger[] loggers = {Logger.getLogger(ExampleService.class.getName()), Logger.getLogger("com.evdelix.orderlycalls.OrderlyCalls")};

	@Before
	public void setUp() {
		// Drops any OrderlyCalls instance that an earlier test left behind.
		OrderlyCalls.setInstance(null);
		for (Logger logger : loggers) logger.addHandler(recorder);
	}

	@After
	public void tearDown() {
		OrderlyCalls.shutdown();
		for (Logger logger : loggers) logger.removeHandler(recorder);
	}

	/**
	 * Passes the config to init as UTF-8 bytes from a string, so no file is needed.
	 */
	static void load(String xml) throws Exception {
		OrderlyCalls.init(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void configCreatesAndStartsItsServices() throws Exception {
		load("<OrderlyCalls>" + DEFINITIONS + "<Services>" + EXAMPLE + "</Services></OrderlyCalls>");
		ExampleService service = (ExampleService)OrderlyCalls.getService("example");
		// The same instance is expected both by its name attribute and by its class.
		assertSame(service, OrderlyCalls.getService(ExampleService.class));
		assertEquals("example", OrderlyCalls.getSettings("example").getName());
		assertTrue(service.isRunning());
		assertTrue(service.authenticate("ann", "pw"));
		assertFalse(service.authenticate("ann", "wrong"));
		// The expected prefix is the class's simple name and the service name, joined by a colon.
		assertTrue(logged.contains("ExampleService:example: Performing application-specific initialisation."));

		OrderlyCalls.shutdown();
		assertFalse(service.isRunning());
		// Once the service has stopped, authenticate is expected to fail, and not only isRunning
		// to turn false.
		assertFalse(service.authenticate("ann", "pw"));
	}

	@Test
	public void configErrorsCreateNoService() throws Exception {
		// A root element other than OrderlyCalls is expected to create nothing.
		load("<Other>" + DEFINITIONS + "<Services>" + EXAMPLE + "</Services></Other>");
		assertTrue(OrderlyCalls.getServicesMap().isEmpty());
		// Defining the same tag twice rejects the whole config, even though the one service is
		// valid.
		load("<OrderlyCalls>" + DEFINITIONS + DEFINITIONS + "<Services>" + EXAMPLE + "</Services></OrderlyCalls>");
		assertTrue(OrderlyCalls.getServicesMap().isEmpty());
		// Definitions with no Services section create nothing.
		load("<OrderlyCalls>" + DEFINITIONS + "</OrderlyCalls>");
		assertTrue(OrderlyCalls.getServicesMap().isEmpty());

		// An undefined tag, a settings class that is missing and one that rejects its XML (a bad
		// port, a Bind or a listener class that does not parse) are skipped; the rest are created.
		load("<OrderlyCalls><Definitions>"
				+ "<DefineService tag='Example' class='com.evdelix.orderlycalls.examples.ExampleService'/>"
				+ "<DefineService tag='Missing' class='com.evdelix.orderlycalls.examples.ExampleService' settings='no.Such'/>"
				+ "<DefineService tag='Bad' class='com.evdelix.orderlycalls.asterisk.manager.ManagerClient'"
				+ " settings='com.evdelix.orderlycalls.asterisk.manager.ManagerSettings'/>"
				+ "<DefineService tag='BadAGI' class='com.evdelix.orderlycalls.asterisk.agi.AGIServer'"
				+ " settings='com.evdelix.orderlycalls.asterisk.agi.AGISettings'/>"
				+ "</Definitions><Services>" + EXAMPLE + "<Undefined name='u'/><Missing name='m'/>"
				+ "<Bad name='b' host='127.0.0.1' port='x'/><Bad name='l' host='127.0.0.1'><ManagerEventListener class='no.Such'/></Bad>"
				+ "<BadAGI name='a' processorClass='com.evdelix.orderlycalls.examples.ExampleProcessor'><Bind port='x'/></BadAGI>"
				+ "</Services></OrderlyCalls>");
		assertEquals("[example]", OrderlyCalls.getServicesMap().keySet().toString());
	}

	@Test
	public void servicesStopNewestFirstAndAreReusedByName() throws Exception {
		OrderlyCalls calls = new OrderlyCalls();
		for (String name : new String[] {"first", "second", "third"}) {
			Settings settings = new Settings();
			settings.setXMLSettings(Peer.xml("<Example name='" + name + "'/>"));
			// Registers each service directly with addService instead of loading it from XML.
			calls.addService(ExampleService.getInstance(settings, false));
		}
		Settings again = new Settings();
		again.setName("second");
		// A Settings that carries only a name is expected to return the instance already made
		// under that name, not a new one.
		assertSame(Service.getInstanceByName("second"), ExampleService.getInstance(again));
		// With several services of one class, getService by class is expected to return a List of
		// them rather than a single service.
		assertEquals(3, ((List)OrderlyCalls.getService(ExampleService.class)).size());

		logged.clear();
		OrderlyCalls.shutdown();
		// Shutdown is expected to run in reverse order of addService: third, then second, then
		// first.
		assertEquals("[ExampleService:third: Performing post-run cleanup., ExampleService:second: Performing post-run cleanup.,"
				+ " ExampleService:first: Performing post-run cleanup.]", logged.toString());

		// Removing first from OrderlyCalls still leaves it findable through
		// Service.getInstanceByName. So it can be started again, and Service.shutdownAll, not
		// OrderlyCalls.shutdown, must stop it.
		calls.removeService(OrderlyCalls.getService("first"));
		assertNull(OrderlyCalls.getService("first"));
		Service.getInstanceByName("first").init();
		Service.shutdownAll();
		assertFalse(Service.getInstanceByName("first").isRunning());
	}

	@Test
	public void mainReadsTheConfigNamedOrTheDefault() throws Exception {
		// Uses a real temporary file because main takes a path.
		File config = File.createTempFile("OrderlyCalls", ".xml");
		config.deleteOnExit();
		try (FileWriter writer = new FileWriter(config)) {
			writer.write("<OrderlyCalls>" + DEFINITIONS + "<Services>" + EXAMPLE + "</Services></OrderlyCalls>");
		}
		OrderlyCalls.main(new String[] {config.getPath()});
		assertTrue(((ExampleService)OrderlyCalls.getService("example")).authenticate("ann", "pw"));

		OrderlyCalls.setInstance(null);
		// A blank path finds no config in this setup, so main is expected to log the message below
		// and create no service.
		OrderlyCalls.main(new String[] {"  "});
		assertTrue(logged.contains("Unable to find configuration file."));
		assertTrue(OrderlyCalls.getServicesMap().isEmpty());
	}
}
