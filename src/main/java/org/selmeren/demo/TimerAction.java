package org.selmeren.demo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JProgressBar;

/**
 * Action of the progress timer: each tick moves the bar on a step. The bar's model keeps the value
 * at its maximum once the steps reach it.
 */
public class TimerAction
        implements ActionListener {

    private JProgressBar progressBar;

    public TimerAction(JProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void actionPerformed(ActionEvent e) {
        progressBar.setValue(progressBar.getValue() + 10);
    }
}
