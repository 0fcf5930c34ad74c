package org.selmeren.demo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener of every button of the frame: hands each event to DemoFrame.actionPerformed, which tells
 * the buttons apart by the event's source.
 */
public class ActionAdapter
        implements ActionListener {

    private DemoFrame frame;

    public ActionAdapter(DemoFrame frame) {
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent e) {
        frame.actionPerformed(e);
    }
}
