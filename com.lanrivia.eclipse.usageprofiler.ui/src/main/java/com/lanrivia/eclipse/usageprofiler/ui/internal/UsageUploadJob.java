package com.lanrivia.eclipse.usageprofiler.ui.internal;

import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.eclipse.usageprofiler.UsageProfilerPlugin;
import com.lanrivia.eclipse.usageprofiler.ui.UsageProfilerUIPlugin;
import com.lanrivia.eclipse.usageprofiler.ui.internal.util.UsageUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;

/**
 * A background job that uploads the usage data to the server. 
 */
class UsageUploadJob extends Job {
	/**
	 * The controller's data store is what gets serialized for upload, and it is reset only after a
	 * successful upload.
	 */
	private UsageDataController usageDataController;
	
	/**
	 * Constructor. Takes a controller whose data store is to be uploaded to the server. 
	 */
	public UsageUploadJob(UsageDataController usageDataController) {
		super("Usage Data Upload");
		this.usageDataController = usageDataController;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.IProgressMonitor)
	 */
	protected IStatus run(IProgressMonitor monitor) {
		// don't upload if the user has turned off data profiling
		if(UsageProfilerPlugin.getPlugin().getUsageProfilingEnabled() == false) {
			// schedule another try in a day
			schedule(UsageProfilerUIPlugin.MILLIS_IN_DAY);
			// The job reschedules itself on every path, so each return must follow a schedule()
			// call.
			return UsageProfilerUIPlugin.OK_STATUS;
		}
		
		// determine server location
		URL serverURL = pingServer();
		// Null covers both network errors and any non-200 answer. Either way, nothing is uploaded
		// and the next try is in a day.
		if(serverURL == null) {
			// schedule another try in a day
			schedule(UsageProfilerUIPlugin.MILLIS_IN_DAY);
			return UsageProfilerUIPlugin.OK_STATUS;
		}
		
		// upload data
		long nextUploadDelay = UsageProfilerUIPlugin.MILLIS_IN_DAY; // in ms; try again in a day unless things go well
		// notifyDataSourceFinishedUpload is reached only if nothing before it throws. On any
		// error, data sources get no finished notification for this round.
		try {			
			// let data sources prepare for upload
			UsageProfilerPlugin.getPlugin().notifyDataSourceAboutToUpload();
			
			// ask user before uploading
			if(askUserOKToUpload() == true) {
				// The store is reset only when uploadData returns normally. A declined prompt
				// skips both the upload and the reset, but still waits a week.
				// upload the data				
				uploadData(serverURL, monitor);
				
				// reset the data store
				usageDataController.resetDataStore();
			}
			
			// schedule next upload job for one week later
			nextUploadDelay = UsageProfilerUIPlugin.DELAY_BETWEEN_UPLOADS;
			
			// let data sources know that upload is complete
			UsageProfilerPlugin.getPlugin().notifyDataSourceFinishedUpload();
		}
		catch(Throwable t) {
			// Errors are swallowed here so that the run still records and schedules the next
			// upload.
			UsageProfilerUIPlugin.logError("error uploading usage data", t);
			monitor.done();
		}
		
		// record the next upload time
		UsageProfilerPlugin.getPlugin().setNextUploadTime(System.currentTimeMillis() + nextUploadDelay);
		// schedule for next time
		schedule(nextUploadDelay);
		
		// Failures are reported only through the log; the job itself always ends with OK.
		return UsageProfilerUIPlugin.OK_STATUS;
	}
	
	/**
	 * Returns whether the data may be uploaded. The user is only prompted
	 * if asking before upload is enabled; otherwise this returns true.
	 */
	private boolean askUserOKToUpload() {
		if(UsageProfilerPlugin.getPlugin().getAskBeforeUpload() == false) {
			return true;
		}
		
		// ask user. we can't be sure that we're in the UI thread, hence we execute
		// this code synchronously
		final boolean[] result = new boolean[1];
		// syncExec blocks this job thread until the dialog closes. The one-element array lets the
		// anonymous Runnable hand back its answer.
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
			UploadVerificationDialog dialog = 
					new UploadVerificationDialog(Display.getDefault().getActiveShell());
				// Only Yes counts as acceptance; any other return code declines the upload.
				int dialogResult = dialog.open();
				// return true if the user accepted the upload
				result[0] = dialogResult == IDialogConstants.YES_ID;
			}
		});
		return result[0];
	}
	
	/**
	 * Pings the server at the appropriate location and returns
	 * the usage upload page unless we experience an error, in  
	 * which case this method returns null.
	 */
	private URL pingServer() {
		try {
			// build the upload URL
			URL url = new URL(UsageProfilerUIPlugin.getPlugin().getUploadURL());
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setRequestProperty("X-MachineID", UsageUtils.getInstanceID());
			// With redirects followed, getURL() below returns the final location, and that is
			// where the data is posted.
			connection.setInstanceFollowRedirects(true);
			if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return null;
			}
			connection.disconnect();
			return connection.getURL();
		}
		catch(IOException error) {
			// ignore network errors; just don't upload to server
			return null;
		}
	}
	
	/**
	 * Uploads the usage data to the server  
	 */
	private void uploadData(URL serverURL, IProgressMonitor monitor) throws IOException {
		// read in the data store data into a byte buffer. we eventually pass this 
		// to the HTTP POST call. we do this to know the total size of the buffer 
		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
		// The whole store is buffered in memory so its length is known for the progress total and
		// for fixed-length streaming.
		usageDataController.writeDataStoreData(bout);
		byte[] data = bout.toByteArray(); // the data we upload to the server
		// compute the signature for the data
		String md5Hash = UsageUtils.calculateMD5(data);
		
		// Total work equals the byte count, matching the monitor.worked() calls in the write loop.
		monitor.beginTask("Uploading data...", data.length);
		
		// build an http connection to the server
		HttpURLConnection connection = (HttpURLConnection)serverURL.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		// where supported, stream the data with a fixed length instead of
		// letting the connection buffer the entire body before sending
		setFixedLengthStreamingMode(connection, data.length); 
		connection.setUseCaches(false);
		connection.setAllowUserInteraction(false);
		connection.setRequestProperty("Connection", "close");
		// set content type
		connection.setRequestProperty("Content-Type", "text/plain"); 
		// set signature (used for checking for data tampering)
		if(md5Hash != null) connection.setRequestProperty("X-Signature", md5Hash);
		// set some more useful fields for debugging
		connection.setRequestProperty("X-MachineID", UsageUtils.getInstanceID());
		connection.setRequestProperty("X-OSName", UsageUtils.getOSName());
		connection.setRequestProperty("X-EclipseVersion", UsageUtils.getEclipseVersion());
		connection.setRequestProperty("X-ProfilerVersion", UsageProfilerPlugin.PROFILER_VERSION);
		
		DataOutputStream out = new DataOutputStream(connection.getOutputStream());		
		// write to stream, sending a limited number of bytes at a time and notifying 
		// the monitor as we go
		for(int i = 0; i < data.length; i += 1024) {
			// The data is sent in chunks of at most 1024 bytes. For example, 2500 bytes go out as
			// 1024, 1024 and 452.
			int writeSize = Math.min(data.length - i, 1024);
			out.write(data, i, writeSize);
			monitor.worked(writeSize);
		}
		out.flush();
		safeClose(out);
		
		// read response from the server
		InputStream in = connection.getInputStream();
		byte[] temp = new byte[8192];
		String response = null;
		// Only one read of up to 8192 bytes is made, so a longer response is cut off. The response
		// stays null if nothing is read.
		int len = in.read(temp);
		if(len > 0) response = new String(temp, 0, len);
		safeClose(in);

		// A non-200 status is only logged, not thrown, so the caller still resets the data store.
		if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) { 
			UsageProfilerUIPlugin.logError("Error uploading usage data: " + connection.getResponseMessage() + "\n" + response);
		}
		
		connection.disconnect();
	}
	
	/**
	 * Calls HttpURLConnnection.setFixedLengthStreamingMode() via reflection 
	 * if the running JDK provides it.
	 */
	private void setFixedLengthStreamingMode(HttpURLConnection connection, int length) {
		try {
			// getMethod only finds public methods. If the running JDK has no such method, the
			// connection keeps its default request-body handling.
			Method method = connection.getClass().getMethod(
				"setFixedLengthStreamingMode", new Class[] { int.class });
			method.setAccessible(true);
			method.invoke(connection, new Object[] { new Integer(length) });
		}
		catch(NoSuchMethodException e) {
			// the running JDK doesn't support fixed length streaming
		}
		catch(Exception error) {
			// Other reflection failures are logged, and the upload goes on without fixed-length
			// mode.
			Logger.log(error);
		}		
	}
	
	/**
	 * Close failures are ignored because the data has already been flushed or read by this point.
	 */
	private void safeClose(OutputStream out) {
		try { out.close(); } 
		catch(IOException e) {}
	}
	
	private void safeClose(InputStream in) {
		try { in.close(); } 
		catch(IOException e) {}
	}
}
