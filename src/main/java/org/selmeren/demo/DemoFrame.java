/*
 * Builds a two-tab Swing window for requesting sensor observations and descriptions, and starts
 * each request as a DemoWorker on its own named thread. Every button routes its click through an
 * ActionAdapter created with this frame into actionPerformed, which tells the buttons apart by
 * object identity. That method checks the text fields, picks an initWorker overload, and for
 * table-filling requests first replaces the table's model with a new XmlTableModel read from
 * xmlFile. Requests that show progress go through initStatus, which replaces the shared timer
 * field and hands the timer, progress bar and button to the worker before its thread starts.
 */
package org.selmeren.demo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Every control is a field so that actionPerformed can compare an event's source against it and
 * read its current text or selection.
 */
public final class DemoFrame
        extends JFrame {

    private JTable queryResult = new JTable();

    private JComboBox propertyCombo = new JComboBox();

    private JTextField frequencyField = new JTextField();

    private JComboBox operatorCombo = new JComboBox();

    private JComboBox networkTCombo = new JComboBox();
    
    private JComboBox sensorTCombo = new JComboBox();
    
    private JTextField valueField = new JTextField();
    
    private JTextField observationDuration = new JTextField();

    private JComboBox selectComboForQuery = new JComboBox();

    private JButton queryRequestBtn = new JButton("Get a Observation");
    
    private JButton descRequestBtn = new JButton("Sensor Descrpt");
    
    private JButton descPlatReqBtn = new JButton("Pltfm Descrpt");
    
    private JButton histRequestBtn = new JButton("Get HistoricObservation");
    
    private JTextField descResultField = new JTextField();

    private JProgressBar queryProgress = new JProgressBar();

    private JComboBox selectComboForSensor = new JComboBox();

    private JTable sensorResult = new JTable();

    private JButton sensorRequestBtn = new JButton("Get Observation");

    private JProgressBar sensorProgress = new JProgressBar();

    /**
     * Null until initStatus first runs; after that it holds only the most recently created Timer,
     * which is the one passed to the next worker's setProgress.
     */
    private Timer timer = null;

    /**
     * File name passed to every XmlTableModel built in the initWorker overloads; the String
     * constructor overwrites this default.
     */
    private String xmlFile = "category.xml";

    /**
     * The content pane gets a BorderLayout, so the tab pane, added without a constraint, fills its
     * center; the query tab is added first and is shown on start.
     */
    private void init() {
        getContentPane().setLayout(new BorderLayout());
        JTabbedPane multiplePane = new JTabbedPane();
        multiplePane.addTab("Query Based Mode", createQueryPanel());
        multiplePane.addTab("Streaming Data Based Mode", createSensorPanel());
        getContentPane().add(multiplePane);
    }

    /**
     * North holds the application chooser, center holds the scrolled result table, and south holds
     * the progress bar and the request button.
     */
    private JPanel createSensorPanel() {
        JPanel sensorConditionPanel = new JPanel();
        sensorConditionPanel.add(new JLabel("Choose an Application"));
        sensorConditionPanel.add(selectComboForSensor);

        JPanel sensorControlPanel = new JPanel();
        JScrollPane scrollPane = new JScrollPane(sensorResult);
        // The preferred viewport size is what pack() uses to size the window around the table.
        sensorResult.setPreferredScrollableViewportSize(new Dimension(750, 450));
        sensorControlPanel.add(scrollPane);

        JPanel sensorStatusPanel = new JPanel();
        // The bar stays hidden until initStatus makes it visible when a request starts.
        sensorProgress.setVisible(false);
        sensorProgress.setStringPainted(true);
        // Called once from init; each further call would register another listener on the same
        // button and fire the request twice.
        sensorRequestBtn.addActionListener(new ActionAdapter(this));
        sensorStatusPanel.add(new JLabel("Progress "));
        sensorStatusPanel.add(sensorProgress);
        sensorStatusPanel.add(sensorRequestBtn);

        selectComboForSensor.addItem("Surge Application");
        selectComboForSensor.addItem("Temperature Monitor Application");
        JPanel sensorPanel = new JPanel();
        sensorPanel.setLayout(new BorderLayout());
        sensorPanel.add(sensorConditionPanel, BorderLayout.NORTH);
        sensorPanel.add(sensorControlPanel, BorderLayout.CENTER);
        sensorPanel.add(sensorStatusPanel, BorderLayout.SOUTH);
        return sensorPanel;
    }

    private JPanel createQueryPanel() {
        JPanel queryPanel = new JPanel();
        JPanel queryControlPanel = new JPanel();
        JPanel queryConditionPanel = new JPanel();
        JPanel queryStatusPanel = new JPanel();
        JPanel queryObsrvPanel=new JPanel();
        JPanel descriptionPanel=new JPanel();
        JScrollPane scrollPane = new JScrollPane(queryResult);
        queryResult.setPreferredScrollableViewportSize(new Dimension(750, 450));
        queryControlPanel.add(scrollPane);

        // The selected item's toString() is passed to the worker as the property name, so these
        // exact strings are what it receives.
        propertyCombo.addItem("nodeid");
        propertyCombo.addItem("light");
        propertyCombo.addItem("sound");
        propertyCombo.addItem("volt");
        propertyCombo.addItem("temp");
        operatorCombo.addItem("=");
        operatorCombo.addItem("<");
        operatorCombo.addItem(">");
        operatorCombo.addItem("!=");
        networkTCombo.addItem("db");
        networkTCombo.addItem("nictor");
        networkTCombo.addItem("sensor");
        networkTCombo.addItem("imote");
        networkTCombo.addItem("sunspot");
        sensorTCombo.addItem("mica2");
        sensorTCombo.addItem("micaz");
        sensorTCombo.addItem("sunspot");
        sensorTCombo.addItem("imote");
        sensorTCombo.addItem("sensor");
        valueField.setColumns(10);
        frequencyField.setColumns(10);
        
        
        // With a nonzero row count, GridLayout derives the column count from the number of
        // components: four components in one row give four columns, not three.
        descriptionPanel.setLayout(new GridLayout(1, 3));
        
        
        descResultField.setColumns(10);
        
        
        descriptionPanel.add(descResultField);
        descriptionPanel.add(new JLabel());
        descriptionPanel.add(descRequestBtn);
        descriptionPanel.add(descPlatReqBtn);
        
        // Sixteen components are added in total, so with four rows GridLayout uses (16+3)/4 = 4
        // columns. Row one holds the chooser label, two blanks and the chooser. Row two holds the
        // four captions, row three holds the matching inputs, and row four holds the frequency
        // field, its label, a blank and the network/sensor/button strip.
        queryConditionPanel.setLayout(new GridLayout(4, 3));
        queryConditionPanel.add(new JLabel("Choose an application"));
        queryConditionPanel.add(new JLabel());
        queryConditionPanel.add(new JLabel());
        queryConditionPanel.add(selectComboForQuery);
        queryConditionPanel.add(new JLabel("Property Name"));
        queryConditionPanel.add(new JLabel("Operator"));
        queryConditionPanel.add(new JLabel("Value"));
        queryConditionPanel.add(new JLabel("Obsrv Duration (optnl) - minutes"));
        queryConditionPanel.add(propertyCombo);
        queryConditionPanel.add(operatorCombo);
        queryConditionPanel.add(valueField);
        queryConditionPanel.add(observationDuration);
        queryConditionPanel.add(frequencyField);
        queryConditionPanel.add(new JLabel("Frequency (optnl) - ms"));
        queryConditionPanel.add(new JLabel());
        queryObsrvPanel.add(networkTCombo);
        queryObsrvPanel.add(sensorTCombo);
        // queryObsrvPanel keeps its default FlowLayout, which places the button after the two
        // combos in add order whatever constraint is given.
        queryObsrvPanel.add(queryRequestBtn,BorderLayout.CENTER);
        // GridLayout places by add order, so this panel lands in the last cell regardless of the
        // constraint.
        queryConditionPanel.add(queryObsrvPanel,BorderLayout.SOUTH);

        queryProgress.setVisible(false);
        queryProgress.setStringPainted(true);

        // Each button gets its own adapter instance; all of them forward to the same
        // actionPerformed.
        queryRequestBtn.addActionListener(new ActionAdapter(this));
        descRequestBtn.addActionListener(new ActionAdapter(this));
        histRequestBtn.addActionListener(new ActionAdapter(this));
        descPlatReqBtn.addActionListener(new ActionAdapter(this));
        // Four components in two rows give (4+1)/2 = 2 columns: the description strip and the
        // historic button on top, and the progress label and bar below.
        queryStatusPanel.setLayout(new GridLayout(2, 1));
        queryStatusPanel.add(descriptionPanel);
        queryStatusPanel.add(histRequestBtn);
        queryStatusPanel.add(new JLabel("Progress"));
        queryStatusPanel.add(queryProgress);

        selectComboForQuery.addItem("TinyDB Application");
        queryPanel.setLayout(new BorderLayout());
        queryPanel.add(queryConditionPanel, BorderLayout.NORTH);
        queryPanel.add(queryControlPanel, BorderLayout.CENTER);
        queryPanel.add(queryStatusPanel, BorderLayout.SOUTH);
        return queryPanel;
    }

    /**
     * Delegates with the same file name as the field default.
     */
    public DemoFrame() {
        this("category.xml");
    }

    /**
     * xmlFile is set before init, though only the later initWorker calls read it. The frame is
     * built but not shown; callers must pack and show it, as main does.
     */
    public DemoFrame(String xmlFile) {
        this.xmlFile = xmlFile;
        setTitle("SelmeRen Sensor Collection Service Demo");
        init();
    }

    /**
     * Runs on the Swing event thread, so each branch hands the work to a new Thread and returns at
     * once. A failed check shows a dialog and starts no worker.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == queryRequestBtn) {
            // Only an exactly empty value is refused here; a value of spaces passes this test and
            // then fails parseInt below.
            if (!"".equals(valueField.getText())) {
                try {
                    // Parsed only to validate: "12a" throws NumberFormatException, its message is
                    // shown and nothing starts. The unparsed text is what the worker receives.
                    Integer.parseInt(valueField.getText());
                }
                catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage());
                    return;
                }
                // A non-empty duration selects the eight-argument overload and must also parse as
                // an int. An empty one selects the seven-argument overload. The frequency text is
                // passed on unchecked in both cases.
                if (!"".equals(observationDuration.getText())) {
                    try {
                        Integer.parseInt(observationDuration.getText());
                    }
                    catch (Exception ex) {
                        JOptionPane.showMessageDialog(this, ex.getMessage());
                        return;
                    }
                    DemoWorker worker = initWorker(queryResult,
                                                   propertyCombo.getSelectedItem().
                                                   toString(),
                                                   operatorCombo.
                                                   getSelectedItem().
                                                   toString(),
                                                   valueField.getText(),observationDuration.getText(),
                                                   networkTCombo.
                                                   getSelectedItem().
                                                   toString(),frequencyField.getText(),
                                                   sensorTCombo.
                                                   getSelectedItem().
                                                   toString());
                    // initStatus starts a new timer and shows the bar before the thread starts, so
                    // the bar appears even if the worker fails early.
                    worker.setProgress(initStatus(queryProgress), timer,
                                       queryRequestBtn);
                    // Each click creates and starts a separate thread; the thread name is the only
                    // difference from the branch without a duration.
                    Thread getObservationThread = new Thread(worker);
                    getObservationThread.setName("getObservationDuration");
                    getObservationThread.start();
                }
                else {
                DemoWorker worker = initWorker(queryResult,
                                               propertyCombo.getSelectedItem().
                                               toString(),
                                               operatorCombo.
                                               getSelectedItem().
                                               toString(),
                                               valueField.getText(),
                                               networkTCombo.
                                               getSelectedItem().
                                               toString(),frequencyField.getText(),
                                               sensorTCombo.
                                               getSelectedItem().
                                               toString());
                worker.setProgress(initStatus(queryProgress), timer,
                                   queryRequestBtn);
                Thread getObservationThread = new Thread(worker);
                getObservationThread.setName("getObservation");
                getObservationThread.start();
                }
            }
            else {
                JOptionPane.showMessageDialog(this,
                                              "Value field should not be empty!");
            }
        }
        else if (e.getSource() == histRequestBtn) {
                // Needs no input. It does not replace any table model or start a progress timer,
                // so the query bar stays as it was.
                DemoWorker worker = initWorker();
                Thread getObservationThread = new Thread(worker);
                getObservationThread.setName("historicObservation");
                getObservationThread.start();
            }
        else if (e.getSource() == descRequestBtn) {
            // Built the same way as the platform description request; only the thread name
            // differs.
            if (!"".equals(descResultField.getText())) {
                DemoWorker worker = initWorker(queryResult,
                                               descResultField.getText());
                Thread getObservationThread = new Thread(worker);
                getObservationThread.setName("getDescription");
                getObservationThread.start();
            }

            else {
                JOptionPane.showMessageDialog(this,
                                              "Description field should not be empty!");
            }
        }
        else if (e.getSource() == descPlatReqBtn) {
            // A text of only spaces is not equal to "" and is accepted; only a fully empty field
            // is refused.
            if (!"".equals(descResultField.getText())) {
                DemoWorker worker = initWorker(queryResult,
                                               descResultField.getText());
                Thread getObservationThread = new Thread(worker);
                getObservationThread.setName("getPlatformDescription");
                getObservationThread.start();
            }

            else {
                JOptionPane.showMessageDialog(this,
                                              "Description field should not be empty!");
            }
        }
        
        else if (e.getSource() == sensorRequestBtn) {
            // Performs no field checks. The streaming table's model is reset inside initWorker,
            // and progress is tied to sensorProgress and the streaming button.
            DemoWorker worker = initWorker(sensorResult);
            worker.setProgress(initStatus(sensorProgress), timer,
                               sensorRequestBtn);
            Thread getObservationThread = new Thread(worker);
            getObservationThread.setName("getObservation");
            getObservationThread.start();
        }
    }

    /**
     * Unlike the other table overloads, this one leaves the table's current model in place.
     */
    private DemoWorker initWorker(JTable table, String describeValue) {
        return new DemoWorker(table, describeValue);
    }

    /**
     * Installs a fresh XmlTableModel on the table before constructing the worker, so every request
     * starts with a newly loaded model.
     */
    private DemoWorker initWorker(JTable table) {
        table.setModel(new XmlTableModel(xmlFile));
        return new DemoWorker(table);
    }

    private DemoWorker initWorker() {
        return new DemoWorker();
    }
    /**
     * The timefreq parameter receives the frequency field text; argument order must match the
     * caller, since all the values are plain Strings.
     */
    private DemoWorker initWorker(JTable table, String property, String
                                  operator, String value, String networkType
                                  ,String timefreq,String sensorType) {
        table.setModel(new XmlTableModel(xmlFile));
        return new DemoWorker(table, property, operator, value, networkType,
                              timefreq,sensorType);
    }
    /**
     * Same as the seven-argument overload, with observationDuration inserted after value; swapping
     * any two String arguments at the call site would still compile.
     */
    private DemoWorker initWorker(JTable table, String property, String
                                  operator, String value,String observationDuration, String networkType,String timefreq,String sensorType) {
        table.setModel(new XmlTableModel(xmlFile));
        return new DemoWorker(table, property, operator, value, observationDuration,networkType,
                              timefreq,sensorType);
    }
    /**
     * Creates a Timer that fires TimerAction every 1500 ms for this bar, starts it, then resets
     * the bar to 0 and shows it. The new timer overwrites the field, so a second click while a
     * request runs leaves the field pointing only at the newer timer.
     */
    private JProgressBar initStatus(JProgressBar progressBar) {
        timer = new Timer(1500, new TimerAction(progressBar));
        timer.start();
        progressBar.setValue(0);
        progressBar.setVisible(true);
        return progressBar;
    }

    /**
     * Builds the frame on the calling thread. DISPOSE_ON_CLOSE releases the window on close
     * without calling System.exit. show() is the older form of setVisible(true).
     */
    public static void main(String[] args) {
        DemoFrame frame = new DemoFrame();
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.show();
    }
}
