/*
 * Builds the adapter configuration tab with HWToolsAdapterConfigurator inside a plain shell and
 * checks two behaviours. The Install Package button follows whether the typed path names an
 * existing file. The debug mode combo starts a DebugModeJob only when the chosen mode differs from
 * the one shown. setUp registers a job change listener that collects the scheduled jobs so the
 * tests can count and join them, and tearDown removes it and disposes the shell.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.internal.sim.SimulatedDevice;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeJob;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AdapterConfigurationTest {

	private Shell shell;
	private IDevice device;
	/**
	 * Filled on job manager threads and read on the test thread; JUnit makes a new instance, and
	 * so a new list, for each test.
	 */
	private final List<Job> jobs = new ArrayList<>();
	/**
	 * Only DebugModeJob instances are kept, so other jobs scheduled while the tab runs do not
	 * change the counts.
	 */
	private final IJobChangeListener listener = new JobChangeAdapter() {
		@Override
		public void scheduled(IJobChangeEvent event) {
			if (event.getJob() instanceof DebugModeJob) {
				jobs.add(event.getJob());
			}
		}
	};

	@Before
	public void setUp() throws Exception {
		TestHost.reset();
		// The local firmware folder holds only the adapter's own version, so no update prompt opens.
		TestHost.files(TestHost.data, "assets/firmware/S1015B/S1015B_1v4p6b1300.emz");
		device = TestHost.device("{}");
		Job.getJobManager().addJobChangeListener(listener);
		shell = new Shell(Display.getDefault());
		// As the device configuration dialog joins a tab: init, then fillUI into the tab's control.
		HWToolsAdapterConfigurator configurator = new HWToolsAdapterConfigurator();
		configurator.init(c -> {}, device);
		configurator.fillUI(shell);
	}

	@After
	public void tearDown() {
		Job.getJobManager().removeJobChangeListener(listener);
		shell.dispose();
	}

	@Test
	public void installPackageIsEnabledOnlyForAnExistingFile() throws Exception {
		// The first Text in the shell is taken as the package path field.
		Text path = TestHost.find(shell, Text.class).get(0);
		Button install = TestHost.find(shell, Button.class).stream().filter(b -> "Install Package".equals(b.getText())).findFirst().get();
		assertFalse(install.getEnabled());
		// A missing file and then the data directory both keep the button disabled, so a path must
		// name an existing regular file, not merely exist.
		path.setText(new File(TestHost.data, "missing.emz").getPath());
		assertFalse(install.getEnabled());
		assertTrue(TestHost.find(shell, Label.class).stream().anyMatch(l -> l.getText().equals("Please enter a valid path to an installation package file")));
		path.setText(TestHost.data.getPath());
		assertFalse(install.getEnabled());
		path.setText(new File(TestHost.data, "assets/firmware/S1015B/S1015B_1v4p6b1300.emz").getPath());
		assertTrue(install.getEnabled());
	}

	@Test
	public void onlyAnotherDebugModeStartsAJob() throws Exception {
		Combo combo = TestHost.find(shell, Combo.class).get(0);
		assertEquals("Retrieving...", combo.getText());
		// The combo shows the placeholder until the reported mode has been read on another thread,
		// so the test polls for its four items.
		TestHost.waitFor(() -> combo.getItemCount() == 4);
		assertEquals("MCU", combo.getText());
		// Showing the reported mode, and choosing it again, start no job.
		select(combo, "MCU");
		assertTrue(jobs.isEmpty());
		// OUT differs from the shown MCU, so exactly one job is scheduled; joining it before
		// reading the simulated adapter keeps the mode check from racing the job.
		select(combo, "OUT");
		assertEquals(1, jobs.size());
		jobs.get(0).join();
		assertEquals(DebugModeType.OUT, SimulatedDevice.adapter(device).debugMode);
		// The "Applied" label appears later, after the job, so it is polled for.
		TestHost.waitFor(() -> TestHost.find(shell, Label.class).stream().anyMatch(l -> l.getText().equals("Applied")));
	}

	/**
	 * Calling select does not fire SWT events, so Selection listeners are notified by hand to act
	 * like a user's choice.
	 */
	private static void select(Combo combo, String item) {
		combo.select(combo.indexOf(item));
		combo.notifyListeners(SWT.Selection, null);
	}
}
