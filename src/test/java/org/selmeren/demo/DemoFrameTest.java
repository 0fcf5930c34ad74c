/*
 * Starts stubs/SensorService.java once for the class as its own java process on a free port, then
 * opens a new DemoFrame through main before each test and disposes every window after it. The
 * tests drive the window the way a user would: they find components by type and depth-first index,
 * set fields on the event thread and click buttons. They then wait for the message dialog or for
 * the request button to come back. Expected rows and counts come from stubs/readings.csv. The
 * scs.url system property is shared state: one test points it at a dead port, and openFrame sets
 * it back before each test.
 */
package org.selmeren.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drives the window that DemoFrame.main opens against the stand-in stubs/SensorService.java, started
 * in its own process as the README starts it.
 */
public class DemoFrameTest {

    /**
     * Kept so that stopService can end the process after the last test.
     */
    private static Process service;

    private static String serviceUrl;

    private DemoFrame frame;

    @BeforeClass
    public static void startService() throws Exception {
        int port = freePort();
        // Starts the JDK that runs the tests, with a relative source path, so the tests must run
        // from the project root.
        service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                     "stubs/SensorService.java", String.valueOf(port)).
                redirectErrorStream(true).start();
        // The stand-in prints its address once it listens.
        new BufferedReader(new InputStreamReader(service.getInputStream())).readLine();
        // The /scs path matches the context the service creates.
        serviceUrl = "http://localhost:" + port + "/scs";
    }

    @AfterClass
    public static void stopService() {
        service.destroy();
    }

    @Before
    public void openFrame() throws Exception {
        // Setting it here undoes the dead-port address left behind by
        // errorsShowInADialogAndEndTheRequest.
        System.setProperty("scs.url", serviceUrl);
        SwingUtilities.invokeAndWait(() -> DemoFrame.main(new String[0]));
        // getFrames also returns frames disposed by earlier tests, so only a frame that is showing
        // is taken.
        for (Frame shown : Frame.getFrames()) {
            if (shown instanceof DemoFrame && shown.isShowing()) {
                frame = (DemoFrame) shown;
            }
        }
    }

    @After
    public void closeWindows() throws Exception {
        // Disposing dialogs too keeps closeDialog in the next test from finding a leftover one.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    public void windowOpensWithTwoTabs() {
        JTabbedPane tabs = find(JTabbedPane.class, 0);
        assertEquals("Query Based Mode", tabs.getTitleAt(0));
        assertEquals("Streaming Data Based Mode", tabs.getTitleAt(1));
    }

    @Test
    public void queryShowsTheMatchingReadings() throws Exception {
        assertEquals("2 10:00:20, 1 10:00:40, 2 10:05:00, 2 10:15:00, 1 10:22:00, 2 10:23:00",
                     rows("light", ">", "500", "", ""));
        assertEquals("Light", find(JTable.class, 0).getColumnName(1));
        assertEquals("2 10:00:20, 2 10:05:00, 2 10:15:00, 2 10:22:30, 2 10:23:00",
                     rows("nodeid", "=", "2", "", ""));
    }

    @Test
    public void durationKeepsTheLastMinutesOfTheData() throws Exception {
        // Ten minutes before the newest reading falls between 10:15:00 and 10:22:00, so the first
        // four rows of the unlimited query drop out.
        assertEquals("1 10:22:00, 2 10:23:00", rows("light", ">", "500", "10", ""));
    }

    @Test
    public void frequencyKeepsOneReadingPerNodeAMinute() throws Exception {
        // The spacing is counted per node: node 2's reading at 10:23:00 is dropped because it
        // comes 30000 ms after the kept 10:22:30, while node 1's reading at 10:22:00 still counts.
        assertEquals("1 10:00:00, 2 10:00:20, 2 10:05:00, 1 10:10:00, 2 10:15:00, 1 10:22:00, "
                     + "2 10:22:30, 1 10:28:00", rows("light", ">", "400", "", "60000"));
    }

    @Test
    public void frameChecksSendNothing() throws Exception {
        // The frame's own checks must reject every input below without replacing this model.
        Object model = find(JTable.class, 0).getModel();
        query("light", ">", "", "", "");
        assertEquals("Value field should not be empty!", closeDialog());
        query("light", ">", "abc", "", "");
        // This is the message a NumberFormatException gives for the text; the dialog shows it as
        // it stands.
        assertEquals("For input string: \"abc\"", closeDialog());
        query("light", ">", "500", "x", "");
        assertEquals("For input string: \"x\"", closeDialog());
        click("Sensor Descrpt");
        assertEquals("Description field should not be empty!", closeDialog());
        assertSame(model, find(JTable.class, 0).getModel());
        // The button was never left disabled, which it would be had a request been started.
        assertTrue(button("Get a Observation").isEnabled());
    }

    @Test
    public void errorsShowInADialogAndEndTheRequest() throws Exception {
        // The frame lets this frequency through and the service rejects it; its error body reaches
        // the dialog as DemoWorker's IOException message.
        query("light", ">", "400", "", "x");
        assertEquals("frequency is not a number: x", closeDialog());
        // The request is still ended: button on, bar full, timer stopped.
        assertDone(0);
        describe("99", "Sensor Descrpt");
        assertEquals("No sensor with id 99", closeDialog());
        // Nothing listens on a port that was just freed, so the connection fails.
        System.setProperty("scs.url", "http://localhost:" + freePort() + "/scs");
        query("light", ">", "500", "", "");
        assertEquals("Connection refused", closeDialog());
        assertDone(0);
    }

    @Test
    public void descriptionsNameWhatTheDataHoldsForTheNode() throws Exception {
        describe("2", "Sensor Descrpt");
        String text = (String) closeDialog();
        assertTrue(text, text.contains("<id>2</id>") && text.contains("<sensorType>mica2<")
                   && text.contains("<networkType>db<") && text.contains("light sound volt temp")
                   && text.contains("<readings>5<") && text.contains("<firstTime>2026-08-01T10:00:20<")
                   && text.contains("<lastTime>2026-08-01T10:23:00<"));
        // The platform answer lists the nodes on node 2's network, and node 4 must not be among
        // them.
        describe("2", "Pltfm Descrpt");
        text = (String) closeDialog();
        assertTrue(text, text.contains("<networkType>db<")
                   && text.contains("<id>1</id><sensorType>mica2<")
                   && text.contains("<id>3</id><sensorType>micaz<") && !text.contains("<id>4<"));
    }

    @Test
    public void historicObservationShowsEveryReadingOldestFirst() throws Exception {
        click("Get HistoricObservation");
        // The historic request fills no table of the frame; the dialog's message is the scroll
        // pane DemoWorker built.
        JTable table = (JTable) ((JScrollPane) closeDialog()).getViewport().getView();
        // This holds only because every row is queued before the dialog is queued.
        assertEquals(readingCount(), table.getRowCount());
        assertInTimeOrder(table);
    }

    @Test
    public void streamFillsTheSensorTableInTimeOrder() throws Exception {
        // This is the second tab's button; its rows go to the second JTable found.
        click("Get Observation");
        assertDone(1);
        assertEquals(readingCount(), find(JTable.class, 1).getRowCount());
        assertInTimeOrder(find(JTable.class, 1));
    }

    /**
     * Binding port 0 lets the operating system pick a free port, which is free again once the
     * socket closes.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static int readingCount() throws Exception {
        // The first line of the file is the header, hence the minus one.
        return Files.readAllLines(Path.of("stubs", "readings.csv")).size() - 1;
    }

    /** The index-th component of the type in the frame, depth first: the query tab's come first. */
    private <T extends Component> T find(Class<T> type, int index) {
        // Throws IndexOutOfBoundsException when fewer components of the type exist.
        List<T> found = new ArrayList<T>();
        collect(frame.getContentPane(), type, found);
        return found.get(index);
    }

    /**
     * A matching component is not searched further, so a component of the type nested inside
     * another is not found.
     */
    private static <T> void collect(Container container, Class<T> type, List<T> found) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            else if (child instanceof Container) {
                collect((Container) child, type, found);
            }
        }
    }

    /** Fills the query form, on the default db and mica2, and clicks "Get a Observation". */
    private void query(String property, String operator, String value, String duration,
                       String frequency) throws Exception {
        // The fields are set and finished before the click is queued.
        SwingUtilities.invokeAndWait(() -> {
            // The indices follow the query tab's layout; the first combo box keeps its default.
            find(JComboBox.class, 1).setSelectedItem(property);
            find(JComboBox.class, 2).setSelectedItem(operator);
            find(JTextField.class, 0).setText(value);
            find(JTextField.class, 1).setText(duration);
            find(JTextField.class, 2).setText(frequency);
        });
        click("Get a Observation");
    }

    private void describe(String id, String button) throws Exception {
        SwingUtilities.invokeAndWait(() -> find(JTextField.class, 3).setText(id));
        click(button);
    }

    private JButton button(String text) {
        List<JButton> buttons = new ArrayList<JButton>();
        collect(frame.getContentPane(), JButton.class, buttons);
        // get throws NoSuchElementException when no button has the text.
        return buttons.stream().filter(button -> text.equals(button.getText())).findFirst().get();
    }

    /**
     * Clicks the button and returns once the frame has handled the click, a dialog it opened
     * still showing.
     */
    private void click(String text) throws Exception {
        // invokeAndWait here would hang until a modal dialog from the click closed. The empty
        // runnable queued next runs once the click handler has returned, or once its modal dialog
        // starts taking events.
        SwingUtilities.invokeLater(button(text)::doClick);
        SwingUtilities.invokeAndWait(() -> { });
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Waits at most 300 times 50 ms, about 15 seconds, and returns without failing; the
        // caller's next step then fails.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits for the message dialog, closes it and returns its message. */
    private static Object closeDialog() throws Exception {
        // A one-element array lets the lambda hand back the dialog it found.
        JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    dialog[0] = (JDialog) window;
                }
            }
            return dialog[0] != null;
        });
        // showMessageDialog places the JOptionPane as the first component of the dialog's content
        // pane.
        JOptionPane pane = (JOptionPane) dialog[0].getContentPane().getComponent(0);
        // Disposing on the event thread also ends the modal wait inside showMessageDialog.
        SwingUtilities.invokeAndWait(dialog[0]::dispose);
        return pane.getMessage();
    }

    /**
     * Waits for the request of the tab to end: its button enabled again, its bar full and the
     * timer stopped.
     */
    private void assertDone(int tab) throws Exception {
        JButton button = button(tab == 0 ? "Get a Observation" : "Get Observation");
        waitFor(button::isEnabled);
        // Syncs with the event thread so that the bar and timer values set there are seen here.
        SwingUtilities.invokeAndWait(() -> { });
        JProgressBar bar = find(JProgressBar.class, tab);
        assertTrue(button.isEnabled());
        assertEquals(bar.getMaximum(), bar.getValue());
        // Reads DemoFrame's private timer field by reflection, so renaming that field breaks this
        // test.
        Field timer = DemoFrame.class.getDeclaredField("timer");
        timer.setAccessible(true);
        assertFalse(((Timer) timer.get(frame)).isRunning());
    }

    /**
     * Runs the query and returns each row of the query table as its node id and the time of day of
     * its reading.
     */
    private String rows(String property, String operator, String value, String duration,
                        String frequency) throws Exception {
        query(property, operator, value, duration, frequency);
        assertDone(0);
        List<String> rows = new ArrayList<String>();
        JTable result = find(JTable.class, 0);
        for (int row = 0; row < result.getRowCount(); row++) {
            // Column 0 holds the node id and column 5 the time; substring(11) drops the
            // ten-character date and the T of the ISO date-time, leaving for example 10:00:20.
            rows.add(result.getValueAt(row, 0) + " " + result.getValueAt(row, 5).toString().
                     substring(11));
        }
        return String.join(", ", rows);
    }

    private static void assertInTimeOrder(JTable table) {
        // Times in the same ISO format sort as text in time order, so a string comparison is
        // enough.
        for (int row = 1; row < table.getRowCount(); row++) {
            assertTrue(table.getValueAt(row - 1, 5).toString().
                       compareTo(table.getValueAt(row, 5).toString()) <= 0);
        }
    }
}
