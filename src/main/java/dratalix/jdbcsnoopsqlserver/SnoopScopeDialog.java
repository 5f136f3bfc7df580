package dratalix.jdbcsnoopsqlserver;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Live window showing the trace text; it also acts as its own listener for the pause and close
 * buttons.
 */
class SnoopScopeDialog extends javax.swing.JDialog implements ActionListener {
    private static String footprint = "$Revision: #3 $";
    private JFrame frame;
    private java.awt.TextArea output = new java.awt.TextArea();;
    private javax.swing.JButton closeButton = new javax.swing.JButton();
    private javax.swing.JButton pauseButton = new javax.swing.JButton();
    /**
     * Volatile as well as read under the lock, since trace calls come from socket threads while
     * the button toggles it on the event thread.
     */
    private volatile boolean enabled = true;
    private boolean exitOnClose = false;

    /**
     * Creates a SnoopScopeDialog with proper icon
     * @param exitOnClose  when the scope window is closed, controls whether
     *                     application environment is exited or not.  If
     *                     set to true, the application VMs will exit when the
     *                     scope window is closed.
     */
    static SnoopScopeDialog createScope(boolean exitOnClose)
    {
        // A hidden frame is made as owner only to carry the window icon; it is disposed when the
        // dialog closes.
        JFrame frame = new JFrame();
        Image icon = new ImageIcon(SnoopScopeDialog.class.getResource("SnoopScope.gif")).getImage();
        frame.setIconImage(icon);

        return(new SnoopScopeDialog(frame,exitOnClose));
    }

    /**
     * Creates a SnoopScopeDialog
     * @param owner  The owner frame window
     * @param exitOnClose  when the scope window is closed, controls whether
     *                     application environment is exited or not.  If
     *                     set to true, the application VMs will exit when the
     *                     scope window is closed.
     */

    SnoopScopeDialog(JFrame owner,boolean exitOnClose)
    {
	// Setup errors are swallowed, so a scope that fails to build is simply not shown and the trace
	// goes on.
	super(owner);
        this.exitOnClose = exitOnClose;
        frame = owner;
        try
        {
	    initComponents();
	    this.setBounds(0,0,400,300);
	    this.show();
	}
        catch(Exception e)
        {
        }
    }


    /**
     * Add some text to TextArea
     * @param text  text to append
     */
    final void appendText(String text)
    {
	// While paused, incoming text is dropped rather than queued, so the window has a gap once
	// resumed.
	if(!isScopeEnabled())
	{
	    return;
	}

	// Append the text
	output.append(text);
    }

    /**
     * Append a line of text to TextArea
     * @param text  text to append
     */
    final void appendLine(String text)
    {
	if(!isScopeEnabled())
	{
	    return;
	}

	// Append the text
	output.append(text);
	output.append("\r\n");

	// We only allow the edit buffer to increase to 1M chars.  When
	// it exceeds this size, we keep only the last 1M chars
	String rs = output.getText();
	// The text area is capped at 1,000,000 characters; at 1,000,050 the oldest 50 are dropped. The
	// check runs only per line, so appendText alone can grow past the limit.
	if(rs.length() > 1000000)
	{
	    rs = rs.substring(rs.length() - 1000000,rs.length());
	    output.setText(rs);
	}
    }


    /** This method is called from within the constructor to
      * initialize the dialog.
      */
    private final void initComponents()
	    throws Exception
    {
	enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        setTitle("Snoop Scope");

        JPanel dialogPane = new JPanel();
        JPanel contentPane = new JPanel();
        JPanel buttonBar = new JPanel();
        JPanel outputPanel = new JPanel();
        JPanel textAreaPanel = new JPanel();
        JLabel label1 = new JLabel();
	BorderLayout borderLayout = new BorderLayout();
        BorderLayout borderLayout1 = new BorderLayout();
        FlowLayout flowLayout = new FlowLayout();
        GridLayout gridLayout = new GridLayout();
	outputPanel.setLayout(borderLayout);
        contentPane.setMaximumSize(new Dimension(325, 175));
        contentPane.setMinimumSize(new Dimension(300, 150));
        contentPane.setPreferredSize(new Dimension(300, 150));
        contentPane.setToolTipText("");
        contentPane.setLayout(borderLayout1);
        outputPanel.setMinimumSize(new Dimension(300, 103));
        dialogPane.setLayout(flowLayout);
	closeButton.setToolTipText("Closes Snoop Scope");
	closeButton.setMnemonic('C');
	closeButton.setText("Close");
	closeButton.addActionListener(this);
	pauseButton.setToolTipText("Pauses or Un-Pauses Snoop Scope");
	pauseButton.setMnemonic('O');
	pauseButton.setText("On / OFF");
	pauseButton.addActionListener(this);
        textAreaPanel.setLayout(gridLayout);
	outputPanel.add(textAreaPanel, BorderLayout.CENTER);
	textAreaPanel.add(output, null);
	contentPane.add(buttonBar, BorderLayout.SOUTH);
	buttonBar.add(pauseButton, null);
	buttonBar.add(closeButton, null);
	contentPane.add(outputPanel, BorderLayout.CENTER);
	getContentPane().add(contentPane, BorderLayout.CENTER);

	setResizable(true);
	output.setFont(new java.awt.Font("Courier", 0, 12));
	output.setText("");
   }


    /**
     * This method handles the window closing and closed events
     */
    @Override
    protected void processWindowEvent(WindowEvent e)
    {

	// Handle the window closing event
	if(e.getID() == WindowEvent.WINDOW_CLOSING)
	{
	    // Close the window
	    closeWindow();
	}

	// Handle the window closed event, exit if requested.
	if(e.getID() == WindowEvent.WINDOW_CLOSED)
	{
            // WINDOW_CLOSED follows dispose, so the owner frame and, if asked, the whole VM go
            // down only after the dialog is gone.
            frame.dispose();
            if(exitOnClose)
            {
                // Exits every thread in the VM, not just tracing, when the scope was created with
                // exit on close.
                Runtime.getRuntime().exit(0);
            }
	}

	// Pass along the processed event
	super.processWindowEvent(e);
    }

    /**
     * Closes the dialog window
     */
    final void closeWindow()
    {
        dispose();
    }

    /**
     * Gets whether append operations are enabled
     */
    final synchronized boolean isScopeEnabled()
    {
	return enabled;
    }

    /**
     * Set the enabled state of the scope window
     */
    final synchronized void setScopeEnabled(boolean value)
    {
	enabled = value;
    }

    /**
     * This method handles action <code>fired</code> by the button
     * actions.
     * @param evt  describes the event to handle
     */
    @Override
    public void actionPerformed(ActionEvent evt)
    {

	if(evt.getSource() == closeButton)
	{
	    closeWindow();
	}

	if(evt.getSource() == pauseButton)
	{
	    // The marker lines are appended before disabling, since appendLine is a no-op once paused.
	    if(isScopeEnabled())
	    {
	        appendLine("");
	        appendLine("*** Snoop Scope Paused Here ***");
	        setScopeEnabled(false);
	    }
	    else
	    {
	        setScopeEnabled(true);
	    }
	}
    }
}
