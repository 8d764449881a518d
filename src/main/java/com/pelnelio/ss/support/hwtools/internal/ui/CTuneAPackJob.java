/*
 * Runs one CTune adapter pack function on a device as an Eclipse job and gathers the DI, board and
 * manufacturing token values, plus any error text, from the tool's output lines. run looks up the
 * function, starts it through the Executioner, and routes every stdout line to an anonymous
 * listener that parses the values into fields. It then waits briefly for the adapter pack job to
 * finish and folds its exit value into the result. Callers read the getters and errorStr after the
 * job completes; with ignoreErrors set, failures show up only through hasError and errorStr.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.java.utils.api.IActionParserListener;
import com.pelnelio.ss.platform.api.apack.core.execution.Executioner;
import com.pelnelio.ss.platform.api.apack.core.execution.IExecutionContext;
import com.pelnelio.ss.platform.api.apack.core.function.SimpleLineHandler;
import com.pelnelio.ss.platform.api.apack.core.model.AdapterPackManager;
import com.pelnelio.ss.platform.api.apack.core.model.FunctionType;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackFunction;
import com.pelnelio.ss.platform.api.apack.core.model.IAdapterPackJob;
import com.pelnelio.ss.platform.api.device.core.DeviceFilter;
import com.pelnelio.ss.platform.api.device.core.IDevice;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Job wrapper that runs a CTune adapter pack function on a device and collects its output.
 */
public class CTuneAPackJob extends Job
{
	private static final String TAG_ERROR = "ERROR:";

	private static final String TAG_DI = "DI:";

	private static final String TAG_Board = "Board:";

	private static final String TAG_Token = "Token:";
	
	private static final String VALUE_NOT_SET = "Not set";

	private FunctionType fcnType;
	private IDevice device;
	private Map<String,Object> args;
	private boolean ignoreErrors = false;
	private IAdapterPackJob apj;
	private String cTuneMfgToken;
	/**
	 * Stays null while the tool prints no DI line or reports it as "Not set"; the same holds for
	 * the board and token fields.
	 */
	private String cTuneDIValue = null;
	private String cTuneBoardValue = null;
	
	private String errorString = null;
	
	public CTuneAPackJob(FunctionType fcnType, IDevice device, Map<String,Object> args, boolean ignoreErrors)
	{
		super("CTune APack Job - " + fcnType);
		this.fcnType = fcnType;
		this.device = device;
		this.args = args;
		this.ignoreErrors = ignoreErrors;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		// A one-element array lets the anonymous listener replace the result, since a captured
		// local must stay effectively final.
		final IStatus[] status = new IStatus[] {Status.OK_STATUS};
		// Passing the function id as the handler name ties each output line to this function type.
		CTuneSettingsLineHandler lineHandler = new CTuneSettingsLineHandler(fcnType.id());
		SimpleLineHandler stdErrHandler = new SimpleLineHandler(fcnType.id() + "::error");
		
		List<IAdapterPackFunction> fns = AdapterPackManager.instance().findManagedFunctions(fcnType, new DeviceFilter(device));
		if(fns.size() > 0)
		{
			// When several managed functions match the device, only the first one found is run.
			IAdapterPackFunction fn = fns.get(0);
			monitor.beginTask("CTune : " + fcnType.id(), -1);
			
			try
			{
				apj = Executioner.instance().execute(
						fn,
						new CTuneExecutionContext(fcnType.id()),
						args,
						lineHandler,
						stdErrHandler,
						new IActionParserListener<IExecutionContext>() {
							
							public void parseAction(IExecutionContext context, String token,
									Object... values) {
								
								if (token == null) {
									return;
								}
								// The value is the text between the last ']' and the last ':' before
								// it. For example, "[DI: 0x7A]" gives " 0x7A", which is trimmed to "0x7A".
								int idxEnd = token.lastIndexOf(']');
								int idxStart = token.lastIndexOf(':', idxEnd);
								
								// If there is no ']', the search for ':' starts at index -1 and
								// also returns -1, so a line missing either marker is skipped.
								if (idxStart == -1 || idxEnd == -1) {
									return;
								}
								String valStr = token.substring(idxStart + 1, idxEnd);
								if (valStr == null || valStr.isEmpty()) {
									return;
								}
								valStr = valStr.trim();
								// Tags are tested in order, so a line holding both "DI:" and
								// "Board:" sets only the DI value; an "ERROR:" line whose value is
								// "Not set" is not recorded.
								if (valStr.compareTo(VALUE_NOT_SET) != 0) {
									if (token.contains(TAG_DI)) {
										cTuneDIValue = valStr;
									} else if (token.contains(TAG_Board)) {
										cTuneBoardValue = valStr;
									} else if (token.contains(TAG_Token)) {
										cTuneMfgToken = valStr;
									} else if (token.contains(TAG_ERROR)) {
										appendError(valStr);	
									}
								}								
							}

							public void endOfInput(IExecutionContext context) {
								// The result depends only on whether stderr carried an error, not
								// on the stdout ERROR lines gathered above.
								if (stdErrHandler.hasError()) {
									status[0] = new Status(IStatus.ERROR, Activator.PLUGIN_ID, stdErrHandler.getError());
									Activator.reporter.logError("Failed to get or set CTune values. Error: " + stdErrHandler.getError());
								} else {
									status[0] = Status.OK_STATUS;
								}
							}
						}
				);
				
			}
			catch(Exception e)
			{
				// Leaves apj null, so checkForApackJobError keeps this message rather than
				// replacing it.
				status[0] = new Status(IStatus.ERROR, Activator.PLUGIN_ID, e.getMessage());
			}

			checkForApackJobError(status);
		}
		else
		{
			status[0] = new Status(IStatus.ERROR, Activator.PLUGIN_ID, "CTune function '" +
					fcnType.id() + "' not found.");
		}
		
		monitor.done();
		
		if (status[0].getSeverity() == IStatus.ERROR) {
			// Merges the status message into any errors collected from output: with "bad value"
			// already stored and status message "X", the result is "bad value\nX".
			errorString = (errorString == null) ? "" : errorString + "\n";
			errorString += status[0].getMessage();
		}
		
		// With ignoreErrors the job always reports OK to the job framework, but errorString still
		// holds every failure.
		return ignoreErrors ? Status.OK_STATUS : status[0];
	}
	
	public void appendError(String errMsg) {
		if (errorString == null) {
			errorString = errMsg;
		} else { 
			errorString += "\n" + errMsg;
		}
	}
	
	public boolean hasError() {
		if (errorString != null)
			return true;
		return false;
	}
	
	public String errorStr() {
		return errorString;
	}

	private void checkForApackJobError(final IStatus[] status) {
		if(apj != null)
		{
			try
			{
				// Wait for job to finish
				int totalSleep = 0;
				// Polls in 250 ms steps up to 3000 ms, so there are at most twelve sleeps; a job
				// still running afterwards leaves the status unchanged.
				int maxSleep = 3000;
				while(!apj.isFinished() && totalSleep < maxSleep) 
				{
					try
					{
						Thread.sleep(250);
						totalSleep += 250;
					}
					catch(InterruptedException ie)
					{
						Activator.reporter.logError("Error waiting for CTune value", ie);
						// Restores the interrupt flag and stops waiting, keeping the status as it
						// was.
						Thread.currentThread().interrupt();
						break;
					}
				}
				
				// A negative exit value overrides any earlier OK result and is also stored as the
				// status code.
				if(apj.isFinished() && apj.exitValue() < 0)
				{
					String errorMsg = "Failed command: " + getName() + ". Exit value: "
							+ apj.exitValue() + ". ";
					Activator.reporter.logError(errorMsg);
					status[0] = new Status(IStatus.ERROR, Activator.PLUGIN_ID, apj.exitValue(), errorMsg, null);
				}
			}
			catch(IllegalArgumentException iae)
			{
				Activator.reporter.logError("Error getting Apack job exit value. Not available?", iae);
			}
		}
		else if(status[0] == null || status[0].getSeverity() == IStatus.OK)
		{		
			status[0] = new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Failed to start adapter pack job");
		}
	}
	/**
	 * Reports true when no adapter pack job was ever started.
	 */
	public boolean isJobFinished() {
		if(apj != null)
		{
			return apj.isFinished(); 
		}
		else {
			return true;
		}
	}
	/**
	 * Null until the job has finished, or when none was started.
	 */
	public Integer exitValue() {
		if(apj != null && apj.isFinished())
		{
			return apj.exitValue(); 
		}
		else {
			return null;
		}
	}

	public String getCTuneMfgToken() {
		return cTuneMfgToken;
	}
	public String getCTuneDIValue() {
		return cTuneDIValue;
	}
	public String getCTuneBoardValue() {
		return cTuneBoardValue;
	}
	
	/**
	 * Extends simple line handler so we can also process output from cTune, such as
	 * the DI, board and mfg token values.
	 */
	private class CTuneSettingsLineHandler extends SimpleLineHandler
	{

		CTuneSettingsLineHandler(String name)
		{
			super(name);
		}

		@Override
		public void handle(IExecutionContext context, String line,
				IActionParserListener<IExecutionContext> listener)
		{
			// After the usual handling, each line is also handed to the listener with a single
			// null value so run's parser can pull CTune values from it.
			super.handle(context, line, listener);
			
			// need to parse the actual line to get the CTune values
			listener.parseAction(context, line, (Object)null);
		}
	}
	
	/**
	 * Only carries the function id as its name for the Executioner.
	 */
	private class CTuneExecutionContext implements IExecutionContext
	{

		private String name;
		
		public CTuneExecutionContext(String name)
		{
			this.name = name;
		}
		
		public String name() {
			return name;
		}
	}
	
}
