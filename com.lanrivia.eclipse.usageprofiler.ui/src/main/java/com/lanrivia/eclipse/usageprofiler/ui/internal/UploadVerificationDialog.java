/*
 * Asks the user whether to upload the collected usage data. It offers Yes and No buttons, a
 * Details toggle that shows a read-only preview of the data, and a check box that makes the answer
 * permanent. The preview is built from UsageProfilerUIPlugin.getDataStoreOverview only when the
 * user opens it, and hiding it disposes the widget again. Yes or No becomes the dialog's return
 * code. If the check box is ticked, the same answer is also saved as the profiling enablement
 * through the core plugin.
 */
package com.lanrivia.eclipse.usageprofiler.ui.internal;

import com.lanrivia.common.ui.util.StyledTextHolder;
import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;
import com.lanrivia.eclipse.usageprofiler.ui.UsageProfilerUIPlugin;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IconAndMessageDialog;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

class UploadVerificationDialog extends IconAndMessageDialog {

    /**
     * The button shows one of these two labels, swapped each time the preview is toggled. The
     * arrows point toward the action the next press performs.
     */
    private static final String SHOW_PREVIEW_LABEL = "View Data >>";

    private static final String HIDE_PREVIEW_LABEL = "<< View Data";

    private String title = "Contoso Usage Data Upload";

    private Button detailsButton;

    private Button dontAskAgainButton;

    private TextViewer summaryTextViewer;

    public UploadVerificationDialog(Shell parentShell) {
        super(parentShell);
        // The inherited message field is what createMessageArea shows next to the icon.
        message = "Contoso's tools can log the use of their feaures and will periodically transmit this information to our servers. The data is anonymized and not shared with third parties. We use the compiled data to determine where to direct future efforts on our products. Would you like to upload the usage data?";
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(title);
    }

    /**
     * The two columns hold the icon and the message that createMessageArea places side by side.
     * grabExcessVerticalSpace is false so this area does not take the extra height when the shell
     * grows.
     */
    protected Control createDialogArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NULL);

        // show the icon and message inside the dialog area
        createMessageArea(composite);

        GridLayout layout = new GridLayout();
        // Dialog units scale the spacing with the dialog font instead of fixing pixel sizes.
        layout.marginHeight = convertVerticalDLUsToPixels(7);
        layout.marginWidth = convertHorizontalDLUsToPixels(7);
        layout.verticalSpacing = convertVerticalDLUsToPixels(4);
        layout.horizontalSpacing = convertHorizontalDLUsToPixels(4);
        layout.numColumns = 2;
        composite.setLayout(layout);
        GridData childData = new GridData(GridData.FILL_BOTH);
        childData.horizontalSpan = 2;
        childData.grabExcessVerticalSpace = false;
        composite.setLayoutData(childData);
        composite.setFont(parent.getFont());
        return composite;
    }

    /**
     * JFace's createButton adds one column to the bar's GridLayout for each button, and the labels
     * here add the rest. With an image the first row is spacer, Yes, No, filler, Details (5
     * columns). The second row is an image-column spacer plus the check box spanning 3 cells.
     * Without an image there are 4 columns, and the check box spans 3. Either way the check box
     * starts under the Yes button.
     */
    protected void createButtonsForButtonBar(Composite parent) {
        parent.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_CENTER));
        ((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;
        parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        // indent the buttons by the width of the image, if any
        if (getImage() != null) {
            ((GridLayout) parent.getLayout()).numColumns++;
            Label spacer = new Label(parent, SWT.NULL);
            GridData data = new GridData();
            // Indenting by the icon's width starts the buttons under the message text rather than
            // under the icon.
            data.horizontalIndent = getImage().getBounds().width;
            spacer.setLayoutData(data);
        }

        createButton(parent, IDialogConstants.YES_ID,
                IDialogConstants.YES_LABEL, true);
        createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL,
                false);

        // Control spacer
        ((GridLayout) parent.getLayout()).numColumns++;
        Label spacer = new Label(parent, SWT.NULL);
        spacer.setText(" ");
        // The fill label takes up the spare width, which pushes the Details button to the right
        // edge.
        spacer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        detailsButton = createButton(parent, IDialogConstants.DETAILS_ID,
                SHOW_PREVIEW_LABEL, false);
        if (getImage() != null) {
            // Fills the image column of the second row so that the check box lines up with Yes and
            // No.
            spacer = new Label(parent, SWT.NULL); // Spacer for the image column
        }
        dontAskAgainButton = new Button(parent, SWT.CHECK);
        dontAskAgainButton.setText("Don't ask me again");
        GridData data = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING);
        data.horizontalSpan = 3;
        dontAskAgainButton.setLayoutData(data);
    }

    /**
     * The check box is read only when Yes or No is pressed, so ticking it and then closing the
     * dialog any other way saves nothing. Details never closes the dialog.
     */
    protected void buttonPressed(int buttonId) {
        if (IDialogConstants.YES_ID == buttonId
                || IDialogConstants.NO_ID == buttonId) {
            setReturnCode(buttonId);
            if (dontAskAgainButton.getSelection()) 
                saveUserUploadPreference(IDialogConstants.YES_ID == buttonId);
            close();
        } else if (IDialogConstants.DETAILS_ID == buttonId) {
            // Show or hide the details area
            toggleDetailsArea();
        } else {
            super.buttonPressed(buttonId);
        }
    }
    
    private void saveUserUploadPreference(boolean allowUpload) {
        // Saves true for Yes and false for No.
        UsageProfilerPlugin.getPlugin().setUsageProfilingEnabled(allowUpload, false);
    }

    /**
     * Compares the shell's preferred height before and after the change and adds only that
     * difference to the current window size. For example, preferred 200 before and 400 after grows
     * a 250-pixel window to 450, keeps its width, and keeps any size the user added by resizing.
     * Hiding reverses the change.
     */
    private void toggleDetailsArea() {
        Point windowSize = getShell().getSize();
        Point oldSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        if (null != summaryTextViewer) {
            summaryTextViewer.getTextWidget().dispose();
            summaryTextViewer = null;
            detailsButton.setText(SHOW_PREVIEW_LABEL);
        } else { 
            createDetailsText((Composite) getContents());
            detailsButton.setText(HIDE_PREVIEW_LABEL);
            // Lays out the shell before the new preferred size is measured, so the new text widget
            // is already part of the layout.
            getContents().getShell().layout();
        }
        Point newSize = getShell().computeSize(SWT.DEFAULT, SWT.DEFAULT);
        getShell().setSize(
                new Point(windowSize.x, windowSize.y
                        + (newSize.y - oldSize.y)));
    }

    protected void createDetailsText(Composite parent) {
        summaryTextViewer = new TextViewer(parent, SWT.BORDER | SWT.V_SCROLL
                | SWT.WRAP | SWT.READ_ONLY | SWT.MULTI);
        // Matching the parent background makes the read-only preview look like part of the dialog
        // and not an input field.
        summaryTextViewer.getTextWidget().setBackground(parent.getBackground());
        GridData data = new GridData(GridData.FILL_BOTH);
        // Fixes the preview at 180 pixels high; longer content scrolls with the vertical scroll
        // bar.
        data.heightHint = 180;
        data.horizontalSpan = 2;
        summaryTextViewer.getTextWidget().setLayoutData(data);

        populateDetailsText();
    }

    private void populateDetailsText() {
        // The overview text goes through StyledTextHolder. Its text becomes the viewer's document
        // and its presentation is applied on top; the true argument lets the viewer manage
        // redrawing while it does so.
        StyledTextHolder textHolder = new StyledTextHolder(UsageProfilerUIPlugin.getPlugin().getDataStoreOverview());
        summaryTextViewer.setDocument(new Document(textHolder.getText()));
        summaryTextViewer.changeTextPresentation(textHolder.getPresentation(),
                true);
    }

    /**
     * The info icon also decides whether the button bar gets its extra indent and spacer columns.
     */
    protected Image getImage() {
        return getInfoImage();
    }
}
