/*
 * Builds a workbench preference page where the user picks one of three usage-profiling modes and
 * sees a read-only summary of the profiling data. createContents lays out a bold title, an
 * explanatory paragraph, a read-only combo and a summary viewer. It then loads the combo from the
 * plugin's stored settings and registers the page as a profiler listener. Changing the combo only
 * refreshes the summary, while performOk writes the choice to the plugin. Enablement changes
 * reported by the plugin are replayed onto the combo on the UI thread, and dispose releases the
 * bold font and the listener.
 */
package com.lanrivia.eclipse.usageprofiler.ui.preferences;

import com.lanrivia.common.core.IProduct;
import com.lanrivia.common.ui.util.StyledTextHolder;
import com.lanrivia.eclipse.usageprofiler.IUsageProfilerListener;
import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;
import com.lanrivia.eclipse.usageprofiler.data.IUsageDataSource;
import com.lanrivia.eclipse.usageprofiler.ui.UsageProfilerUIPlugin;
import com.lanrivia.eclipse.usageprofiler.ui.internal.util.PixelConverter;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public abstract class UsageProfilerPreferencePage extends PreferencePage implements IWorkbenchPreferencePage, IUsageProfilerListener {

    /**
     * Constant values are combo indexes and must follow the order of the add calls in
     * createContents.
     */
    private static final int ENABLED = 0;
    private static final int ENABLED_BUT_ASK = 1;
    private static final int DISABLED = 2;
    
    private Combo enabledCombo;
    private TextViewer summaryTextViewer;
    /**
     * Created in createContents and owned by this page; SWT fonts are not freed with the label
     * that uses them, so dispose releases it.
     */
    private Font boldFont;
    private IProduct product;

    public UsageProfilerPreferencePage(final IProduct product) {
        this.product = product;
        // A null product is rejected here, so createContents can call getName without a check.
        if(product == null)throw new IllegalArgumentException("product cannot be null");
    }
    
    /*
     * @see IWorkbenchPreferencePage#init(IWorkbench)
     */
    public void init(IWorkbench workbench) {
    }

    /*
     * @see PreferencePage#createContents(Composite)
     */
    protected Control createContents(Composite parent) {
        // Must run before the convert*DLUsToPixels calls below, which depend on the font metrics
        // it records.
        initializeDialogUnits(parent);
        
        final String productName = product.getName(); 
        
        Composite result= new Composite(parent,  SWT.NONE);
        GridLayout layout= new GridLayout();

        layout.marginHeight= 0;
        layout.marginWidth= 0;
        layout.horizontalSpacing= convertHorizontalDLUsToPixels(4); 
        layout.verticalSpacing= convertVerticalDLUsToPixels(4); 

        result.setLayout(layout); 

        //-------------------------------------

        final Label title = new Label(result, SWT.NONE);
        title.setText(new StringBuffer("Help us improve ").append(productName).append(" by sharing anonymous usage data").toString()); //$NON-NLS-1$  //$NON-NLS-2$
        title.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL));

        Font font = title.getFont();
        // Only the first FontData entry is used; its name and height are kept and the style is
        // forced to bold.
        final FontData bd = font.getFontData()[0];
        boldFont = new Font(font.getDevice(), bd.getName(), bd.getHeight(), SWT.BOLD);

        title.setFont(boldFont);

        //-------------------------------------

        final Label para1 = new Label(result, SWT.WRAP);
        para1.setText(new StringBuffer(String.valueOf(productName)).append(
            " can log the use of its feaures and will periodically transmit this information "). //$NON-NLS-1$
            append("to our servers. The data is anonymized and not shared with third parties. We use "). //$NON-NLS-1$
            append("the compiled data to determine where to direct our future efforts on ").append(productName).append(".").toString()); //$NON-NLS-1$  //$NON-NLS-2$ //$NON-NLS-3$
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        Dialog.applyDialogFont(para1);
        // Reserves four text lines for the wrapped paragraph; the small width hint plus
        // FILL_HORIZONTAL lets the label take the available width instead of its unwrapped one.
        data.heightHint = PixelConverter.getHeightInPixels(para1, 4);
        data.widthHint = 100;
        para1.setLayoutData(data);
        
        //-------------------------------------
        
        enabledCombo = new Combo(result, SWT.READ_ONLY);

        // Add order fixes the indexes: 0 is ENABLED, 1 ENABLED_BUT_ASK, 2 DISABLED.
        enabledCombo.add("Enable usage profiling"); //$NON-NLS-1$
        enabledCombo.add("Enable profiling, but ask before uploading"); //$NON-NLS-1$
        enabledCombo.add("Disable usage profiling"); //$NON-NLS-1$

        // A selection change only refreshes the summary; the mode is stored by performOk.
        enabledCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updateSummary();
            }
        });
        
        // the setting can't be changed from a runtime workspace
        if(UsageProfilerPlugin.getPlugin().isRuntimeWorkspace()){ 
            // The combo still shows the stored mode, and performOk writes that unchanged index
            // back.
            enabledCombo.setEnabled(false);
        }
        
        //-------------------------------------

        Group summaryGroup = new Group(result, SWT.NONE);
        summaryGroup.setText("Usage Summary"); //$NON-NLS-1$
        // Width and height hints of 100 are small starting sizes; FILL_BOTH lets the group grow
        // with the page.
        data = new GridData(GridData.FILL_BOTH);
        data.widthHint = 100;
        data.heightHint = 100;
        summaryGroup.setLayoutData(data);
        summaryGroup.setLayout(new GridLayout());

        summaryTextViewer = new TextViewer(summaryGroup, SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.V_SCROLL);
        // Uses the parent's background so the read-only text blends with the page.
        summaryTextViewer.getTextWidget().setBackground(parent.getBackground());

        data = new GridData(GridData.FILL_BOTH);
        data.widthHint = 100;
        data.heightHint = 200;
        summaryTextViewer.getTextWidget().setLayoutData(data);

        //-------------------------------------

        Dialog.applyDialogFont(result);

        // Order matters: before a selection is set, getSelectionIndex returns -1, which
        // updateSummary would treat as enabled.
        updateFromPreferences();
        updateSummary();

        // Registered only after all widgets exist, because the callback reads enabledCombo.
        UsageProfilerPlugin.getPlugin().addUsageProfilerListener(this);

        return result;
    }

    /*
     * @see IPreferencePage#performDefaults()
     */
    protected void performDefaults() {
        // Only changes the selection and the summary that follows it; nothing is stored until
        // performOk.
        enabledCombo.select(ENABLED_BUT_ASK);
        updateSummary();
    }

    /**
     * Update the page based upon the app preferences.
     *  
     */
    private void updateFromPreferences() {
        // Enabled with ask selects index 1 and enabled without ask selects 0; when disabled, index
        // 2 is chosen whatever the ask flag is.
        if (UsageProfilerPlugin.getPlugin().getUsageProfilingEnabled()) {
            if (UsageProfilerPlugin.getPlugin().getAskBeforeUpload()) {
                enabledCombo.select(ENABLED_BUT_ASK);
            } else {
                enabledCombo.select(ENABLED);
            }
        } else {
            enabledCombo.select(DISABLED);
        }
    }

    /*
     * @see IPreferencePage#performOk()
     */
    public boolean performOk() {
        UsageProfilerPlugin.getPlugin().removeUsageProfilerListener(this);

        if (enabledCombo.getSelectionIndex() == ENABLED) {
            UsageProfilerPlugin.getPlugin().setUsageProfilingEnabled(true, false);
        } else if (enabledCombo.getSelectionIndex() == ENABLED_BUT_ASK) {
            UsageProfilerPlugin.getPlugin().setUsageProfilingEnabled(true, true);
        } else {
            // Disabling also stores the ask flag as true.
            UsageProfilerPlugin.getPlugin().setUsageProfilingEnabled(false, true);
        }

        UsageProfilerPlugin.getPlugin().addUsageProfilerListener(this);

        return true;
    }

    /*
     * @see IPreferencePage#dispose()
     */
    public void dispose() {
        // boldFont is set only in createContents, so it is null if the page was never shown.
        if (boldFont != null) {
            boldFont.dispose();
        }
        boldFont = null;

        // Matches the registration made in createContents.
        UsageProfilerPlugin.getPlugin().removeUsageProfilerListener(this);

        super.dispose();
    }

    /*
     * @see IUsageProfilerListener#dataSourceAdded(IUsageDataSource)
     */
    public void dataSourceAdded(IUsageDataSource dataSource) {
        // do nothing
    }

    /*
     * @see IUsageProfilerListener#dataSourceRemoved(IUsageDataSource)
     */
    public void dataSourceRemoved(IUsageDataSource dataSource) {
        // do nothing
    }

    /*
     * @see IUsageProfilerListener#usageProfilingEnablementChanged(boolean)
     */
    public void usageProfilingEnablementChanged(boolean profilingEnabled) {
        // Posts the refresh to the UI thread, which is needed whenever the notice arrives on
        // another thread; it runs later either way.
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                // By the time the runnable runs, the page may have been closed and its widgets
                // disposed.
                if (!enabledCombo.isDisposed()) {
                    updateFromPreferences();
                    updateSummary();
                }
            }
        });
    }

    /**
     * Update the text in the text box based upon the current options.
     *  
     */
    final void updateSummary() {
        // Any index other than DISABLED counts as enabled, including -1 for no selection.
        boolean enabled = enabledCombo.getSelectionIndex() != DISABLED;

        // When profiling is disabled, the summary is cleared.
        String text = enabled ? UsageProfilerUIPlugin.getPlugin().getDataStoreOverview() : ""; //$NON-NLS-1$

        // The holder turns the overview into plain text plus a presentation, which is applied to a
        // freshly created document.
        StyledTextHolder textHolder = new StyledTextHolder(text);
        summaryTextViewer.setDocument(new Document(textHolder.getText()));
        summaryTextViewer.changeTextPresentation(textHolder.getPresentation(), true);

        summaryTextViewer.getTextWidget().setEnabled(enabled);
        // Disabling the parent group also greys out the Usage Summary frame.
        summaryTextViewer.getTextWidget().getParent().setEnabled(enabled);
    }
}
