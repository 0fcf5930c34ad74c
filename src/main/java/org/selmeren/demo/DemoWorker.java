/*
 * Sends one HTTP GET to the service named by scs.url, choosing the request from the name of the
 * thread that runs it and adding each non-empty parameter this worker holds. A description answer
 * is shown whole as text in a message dialog. An observation answer is parsed as it streams in and
 * added row by row to an XmlTableModel: the given table's model, or, when there is no table, a new
 * table read from category.xml and shown in a dialog. Failures are shown as their message, and at
 * the end the button, bar and timer from setProgress are reset on the event thread. setProgress
 * must be called before the thread starts for that reset to happen.
 */
package org.selmeren.demo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

/**
 * Runs one request to the Sensor Collection Service on the thread that DemoFrame names after the
 * request, and puts the answer in front of the user. The service's address is the system property
 * scs.url.
 */
public class DemoWorker
        implements Runnable {

    /**
     * Null selects the dialog table in run; it is also the parent of every dialog this worker
     * opens.
     */
    private JTable table;

    /**
     * These query values and describeValue go into the URL only when non-null and non-empty.
     */
    private String property;

    private String operator;

    private String value;

    private String observationDuration;

    private String networkType;

    private String timefreq;

    private String sensorType;

    private String describeValue;

    private JProgressBar progressBar;

    private Timer timer;

    private JButton button;

    /**
     * Leaves every field null, so run sends only the request name and shows its rows in a dialog
     * table.
     */
    public DemoWorker() {
    }

    public DemoWorker(JTable table) {
        this.table = table;
    }

    public DemoWorker(JTable table, String describeValue) {
        this.table = table;
        this.describeValue = describeValue;
    }

    public DemoWorker(JTable table, String property, String operator, String value,
                      String networkType, String timefreq, String sensorType) {
        // Passes a null duration, so send leaves observationDuration out of the URL.
        this(table, property, operator, value, null, networkType, timefreq, sensorType);
    }

    public DemoWorker(JTable table, String property, String operator, String value,
                      String observationDuration, String networkType, String timefreq,
                      String sensorType) {
        this.table = table;
        this.property = property;
        this.operator = operator;
        this.value = value;
        this.observationDuration = observationDuration;
        this.networkType = networkType;
        this.timefreq = timefreq;
        this.sensorType = sensorType;
    }

    /**
     * Keeps the bar, timer and button of the request; the button stays disabled until it ends.
     */
    public void setProgress(JProgressBar progressBar, Timer timer, JButton button) {
        this.progressBar = progressBar;
        this.timer = timer;
        this.button = button;
        // Only run's final step enables the button again, so it stays off for the whole request.
        button.setEnabled(false);
    }

    public void run() {
        // For example, a thread whose name ends in "Description" takes the text branch below.
        String request = Thread.currentThread().getName();
        // try-with-resources closes the response stream after reading, also when reading fails.
        try (InputStream in = send(request)) {
            if (request.endsWith("Description")) {
                show(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            else if (table == null) {
                // The historic observations get a table of their own, shown in a dialog.
                JTable historic = new JTable(new XmlTableModel("category.xml"));
                // Every row is queued on the event thread before show below queues the dialog, so
                // the dialog opens with all rows in it.
                readObservations(in, (XmlTableModel) historic.getModel());
                show(new JScrollPane(historic));
            }
            else {
                // Each row is queued separately, so the frame's table fills while the answer is
                // still arriving.
                readObservations(in, (XmlTableModel) table.getModel());
            }
        }
        catch (Exception ex) {
            show(ex.getMessage());
        }
        finally {
            // Swing components are changed only on the event thread; this step runs after any
            // dialog or row queued earlier.
            SwingUtilities.invokeLater(() -> {
                // The button is null when setProgress was never called; the timer and bar are then
                // left alone.
                if (button != null) {
                    timer.stop();
                    // Fills the bar however far the timer had moved it.
                    progressBar.setValue(progressBar.getMaximum());
                    button.setEnabled(true);
                }
            });
        }
    }

    /**
     * Sends the request with the values this worker was given; an error status becomes an
     * IOException with the service's message.
     */
    private InputStream send(String request) throws IOException {
        // The request name is appended as it is, while each value is URL-encoded; timefreq goes
        // out as frequency. For example, light, > and 500 give
        // ?request=…&property=light&operator=%3E&value=500.
        String url = System.getProperty("scs.url", "http://localhost:8080/scs") + "?request="
                + request + param("property", property) + param("operator", operator)
                + param("value", value) + param("observationDuration", observationDuration)
                + param("networkType", networkType) + param("frequency", timefreq)
                + param("sensorType", sensorType) + param("id", describeValue);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asking for the status sends the request. Any status other than 200 is turned into an
        // exception whose text is the service's error body.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(new String(connection.getErrorStream().readAllBytes(),
                                             StandardCharsets.UTF_8));
        }
        return connection.getInputStream();
    }

    /**
     * For example, ("value", "500") gives "&value=500", while ("value", "") gives "".
     */
    private static String param(String name, String value) {
        if (value == null || "".equals(value)) {
            return "";
        }
        return "&" + name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Reads the observation elements as they arrive and adds each to the model on the event
     * thread, keyed by the names of its child elements.
     */
    private void readObservations(InputStream in, XmlTableModel model) throws Exception {
        // A StAX pull parser reads from the open stream, so each observation is handled as soon as
        // its end tag arrives.
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
        // Null outside an observation element, so child elements found elsewhere are ignored.
        Map<String, String> observation = null;
        while (reader.hasNext()) {
            reader.next();
            if (reader.isStartElement() && "observation".equals(reader.getLocalName())) {
                observation = new HashMap<String, String>();
            }
            else if (reader.isStartElement() && observation != null) {
                // getElementText reads up to the child's end tag; a repeated child name replaces
                // the earlier value.
                observation.put(reader.getLocalName(), reader.getElementText());
            }
            else if (reader.isEndElement() && "observation".equals(reader.getLocalName())) {
                // The local copy is needed because the lambda can only capture a variable that
                // never changes, and observation is reassigned just below.
                Map<String, String> row = observation;
                SwingUtilities.invokeLater(() -> model.addObservation(row));
                observation = null;
            }
        }
    }

    private void show(Object message) {
        // The message can be a String or a component such as the scroll pane; a null table leaves
        // the dialog without a parent.
        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(table, message));
    }
}
