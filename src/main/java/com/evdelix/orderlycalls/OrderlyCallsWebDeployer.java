package com.evdelix.orderlycalls;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Servlet context listener that initialises OrderlyCalls from the XML
 * resource named by the context parameters when the web application starts,
 * and shuts its services down when it stops.
 *
 */
public class OrderlyCallsWebDeployer  implements ServletContextListener {

	static Logger log = Logger.getLogger("com.evdelix.orderlycalls.OrderlyCallsWebDeployer");

	public OrderlyCallsWebDeployer() {
		super();
	}


	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent sce) {
		StringBuffer logoSB = new StringBuffer("\n");
		String[] logo = OrderlyCalls.getLogo();
		for (int i=0; i<logo.length; i++){
			logoSB.append(logo[i]);
			logoSB.append("\n");
		}
		log.info(logoSB + "OrderlyCalls (for Servlets) 1.0.1");
		ServletContext context = sce.getServletContext();
		try{
			String reuseStr = context.getInitParameter("OrderlyCallsReuseServices");
			String configStr = context.getInitParameter("OrderlyCallsConfigPath");

			// A missing parameter parses as false, so services are rebuilt on each context start.
			boolean reuse = Boolean.parseBoolean(reuseStr);
			OrderlyCalls.setReuse(reuse);
			log.info("Gettting config file: " + configStr);

			// The config path is resolved as a web-application resource, not a file-system path.
			InputStream configIS = context.getResourceAsStream(configStr);
			// The container set by an earlier start, or null. With reuse on, a container that
			// outlived the last context is kept and the config is not read again.
			OrderlyCallsImpl instance = OrderlyCalls.instance;
			if (reuse && instance != null){
				log.info("Reusing existing services.");
			} else {
				log.info("Creating new OrderlyCallsImpl");
				instance = new OrderlyCallsImpl();
				OrderlyCalls.setInstance(instance);
				log.info("Initialising");
				instance.init(configIS);
			}
			if (configIS != null) configIS.close();
		} catch (Exception e){
			log.log(Level.SEVERE, "Error while initialising context", e);
		}

	}


	/* (non-Javadoc)
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent sce) {
		log.info("Destroyed Context: " + sce);
		ServletContext context = sce.getServletContext();

		try{
			String reuseStr = context.getInitParameter("OrderlyCallsReuseServices");
			boolean reuse = Boolean.parseBoolean(reuseStr);
			// With reuse on, services are left running and stay registered after this context
			// stops.
			if (!reuse){
				OrderlyCalls.shutdown();
				// The next context start or getInstance call then gets a new, empty container.
				OrderlyCalls.setInstance(null);
			}
		} catch (Exception e){
			log.log(Level.SEVERE, "Error while shutting down context", e);
		}



	}
}
