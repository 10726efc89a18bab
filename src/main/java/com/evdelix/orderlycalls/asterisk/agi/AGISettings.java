/*
 * Reads an AGI server's configuration from an XML element: the class that processes calls and the
 * socket addresses to listen on. Each Bind child element becomes a BindSettings. A BindSettings
 * adds itself to the enclosing instance's bindings list when it is constructed, so setXMLSettings
 * must replace that list before it creates any of them. When no Bind element exists, one wildcard
 * binding on port 4573 is added.
 */
package com.evdelix.orderlycalls.asterisk.agi;

import com.evdelix.orderlycalls.base.Settings;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AGISettings extends Settings {

    static Logger log = Logger
            .getLogger("com.evdelix.orderlycalls.asterisk.agi.AGISettings");

    /**
     * Inner, non-static class: every instance belongs to an AGISettings and joins its bindings
     * list as soon as it is constructed.
     */
    public class BindSettings extends Settings {
        InetSocketAddress address;

        /**
         * Remains null when the element has no Accept descendants; otherwise it holds one resolved
         * InetAddress per Accept host.
         */
        ArrayList acceptable = null;

        public BindSettings() {
            addBinding(this);
        }

        public boolean setXMLSettings(Element xmlSettings) {
            super.setXMLSettings(xmlSettings);
            try {
                // DOM getAttribute returns an empty string for a missing attribute, so an absent
                // or empty port keeps 4573.
                int port = 4573;

                String host = xmlSettings.getAttribute("host");
                String portStr = xmlSettings.getAttribute("port");

                if (portStr != null && portStr.length() > 0) {
                    port = Integer.parseInt(portStr);
                }

                log.fine("Host is " + host);

                if (host != null && host.length() > 0) {
                    address = new InetSocketAddress(host, port);
                } else {
                    address = new InetSocketAddress(port);
                }

                // getElementsByTagName matches descendants at any depth, not only direct children.
                NodeList acceptNodes = xmlSettings
                        .getElementsByTagName("Accept");
                int length = acceptNodes.getLength();
                if (length > 0) {
                    acceptable = new ArrayList();
                }

                for (int i = 0; i < length; i++) {
                    Element acceptNode = (Element) acceptNodes.item(i);
                    // A host that cannot be resolved throws, and the catch below returns false,
                    // leaving acceptable with the entries added before it.
                    InetAddress acceptAddress = InetAddress
                            .getByName(acceptNode.getAttribute("host"));
                    acceptable.add(acceptAddress);
                }

                return true;
            } catch (Exception e) {
                log.warning("Error while parsing Bind Settings: "
                        + e.getMessage());
                return false;
            }
        }

        public String getHost() {
            // getHostName may do a reverse lookup when the address was given numerically.
            return address.getHostName();
        }

        public int getPort() {
            return address.getPort();
        }

        public InetSocketAddress getAddress() {
            return address;
        }

        public void setAddress(InetSocketAddress address) {
            this.address = address;
        }

        public ArrayList getAcceptableHosts() {
            return acceptable;
        }

        public String toString() {
            // Renders the wildcard address as "*", so port 4573 prints "*:4573".
            if (getHost().equals("0.0.0.0")) {
                return "*" + ":" + getPort();
            } else {
                return getHost() + ":" + getPort();
            }
        }
    }

    ArrayList bindings = new ArrayList();

    Class processorClass = null;

    public AGISettings() {
    }

    public void addBinding(BindSettings bs) {
        bindings.add(bs);
    }

    public boolean setXMLSettings(Element xmlSettings) {
        super.setXMLSettings(xmlSettings);

        try {
            String classStr = xmlSettings.getAttribute("processorClass");
            if (classStr == null || classStr.length() == 0) {
                // Used when the processorClass attribute is missing or empty.
                classStr = "com.evdelix.orderlycalls.examples.OrderlyQExample";
            }
            setProcessorClass(Class.forName(classStr));

            NodeList bindNodes = xmlSettings.getElementsByTagName("Bind");
            int length = bindNodes.getLength();
            // Must come before the loop, because each BindSettings constructor appends to whatever
            // list is current; replacing it afterwards would drop them.
            bindings = new ArrayList();

            for (int i = 0; i < length; i++) {
                Element bindNode = (Element) bindNodes.item(i);
                // BindSettings registers itself in its constructor; one that does not parse
                // rejects the whole settings.
                BindSettings bs = new BindSettings();
                if (!bs.setXMLSettings(bindNode)) {
                    return false;
                }
            }

            // With no Bind elements, this unassigned BindSettings still registers itself, giving
            // one wildcard binding on 4573.
            if (bindings.size() == 0) {
                BindSettings bs = new BindSettings();
                bs.setAddress(new InetSocketAddress(4573));
            }

        } catch (Exception e) {
            // A missing processor class, like any other exception here, makes the whole parse
            // return false.
            log.warning("Error while gettting class for AGIServer ("
                    + getName() + "): " + e.getMessage());
            return false;
        }

        log.fine("AGIServer XML: " + this);
        return true;
    }

    public ArrayList getBindings() {
        return bindings;
    }

    public void setBindings(ArrayList bindings) {
        this.bindings = bindings;
    }

    public Class getProcessorClass() {
        return processorClass;
    }

    public void setProcessorClass(Class processorClass) {
        this.processorClass = processorClass;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("AGIServer " + super.toString());
        sb.append(", ProcessorClass: ");
        // Expects processorClass to be set, as it is after a successful setXMLSettings.
        sb.append(processorClass.getName());
        Iterator it = bindings.iterator();
        while (it.hasNext()) {
            sb.append(", ");
            sb.append(it.next());
        }
        return sb.toString();
    }

}
