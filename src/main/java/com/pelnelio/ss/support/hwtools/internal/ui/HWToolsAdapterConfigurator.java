/*
 * Builds the device configuration page for adapters that AdapterUtils recognizes, with one area
 * for installing a firmware package and one for choosing the debug mode. fillUI first builds the
 * firmware group, which may also raise an update prompt once per device, then the debug mode row,
 * whose options arrive through an asynchronous callback. Choosing a new mode schedules a
 * DebugModeJob; its listener disables the controls while the job runs and, on success, resets the
 * target part and board overrides, saves the settings and notifies launch contexts. init must run
 * before fillUI, because the page reads the stored device while it is being built. Work triggered
 * from callbacks is posted to the display thread with asyncExec.
 */
package com.pelnelio.ss.support.hwtools.internal.ui;

import com.pelnelio.ss.platform.api.content.board.core.IBoardDescriptor;
import com.pelnelio.ss.platform.api.device.core.DeviceManager;
import com.pelnelio.ss.platform.api.device.core.IDevice;
import com.pelnelio.ss.platform.api.device.ui.config.IDeviceConfigurator;
import com.pelnelio.ss.platform.api.device.ui.config.IDeviceConfiguratorListener;
import com.pelnelio.ss.platform.api.launcher.ui.LaunchContextManager;
import com.pelnelio.ss.platform.api.rcp.ui.IImageContainer;
import com.pelnelio.ss.support.hwtools.internal.api.core.AdapterUtils;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeJob;
import com.pelnelio.ss.support.hwtools.internal.api.core.DebugModeType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Version;

public class HWToolsAdapterConfigurator implements IDeviceConfigurator {

  private Text fileText;
  private IDeviceConfiguratorListener listener;
  private Button installButton;
  private Combo debugModeCombo;
  /**
   * Starts true and is changed only by enableControls; the dialog learns of a change through
   * listener.notifyOkStateChange and then reads isOkEnabled.
   */
  private boolean okEnabled = true;
  /**
   * Set by init and read by every handler on the page, including the job listeners.
   */
  IDevice device;
  /**
   * Its first element is the mode treated as active, and the selection listener compares each new
   * choice against it.
   */
  private final List<DebugModeType> currentSelection = new ArrayList<>(1);

  @Override
  public boolean isUsable(IDevice device) {
    return AdapterUtils.isHWToolsAdapter(device);
  }

  @Override
  public void init(IDeviceConfiguratorListener listener, IDevice device) {
    this.listener = listener;
    this.device = device;
  }

  @Override
  public void fillUI(Composite container) {
    GridLayoutFactory.swtDefaults().applyTo(container);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(container);
    createFirmwareComposite(container);
    createDebugModeComposite(container);
  }

  @Override
  public String label() {
    // Delegates to the static getLabel so the same title is available without an instance.
    return getLabel();
  }

  @Override
  public IImageContainer imageContainer() {
    return null;
  }

  @Override
  public void canceled() {
  }

  @Override
  public boolean isOkEnabled() {
    return okEnabled;
  }

  @Override
  public void ok() throws Exception {
  }

  public static String getLabel() {
    return "Adapter Configuration";
  }

  private void createFirmwareComposite(Composite parent) {
    Group group = new Group(parent, SWT.NONE);
    GridLayoutFactory.swtDefaults().applyTo(group);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.FILL).applyTo(group);
    group.setText("Update Adapter");

    final String fileTooltip = "Select the adapter installation package";
    Label fileLabel = new Label(group, SWT.NONE);
    GridDataFactory.swtDefaults().applyTo(fileLabel);
    fileLabel.setText("Installation Package");
    fileLabel.setToolTipText(fileTooltip);

    Composite composite = new Composite(group, SWT.NONE);
    GridLayoutFactory.swtDefaults().numColumns(3).applyTo(composite);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(composite);

    fileText = new Text(composite, SWT.BORDER);
    GridDataFactory.swtDefaults().grab(true, false).align(SWT.FILL, SWT.CENTER).applyTo(fileText);
    fileText.setToolTipText(fileTooltip);

    Button browseButton = new Button(composite, SWT.NONE);
    GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(browseButton);
    browseButton.setText("Browse...");
    browseButton.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent e) {
        // Picks the starting directory. If the text names an existing file, the dialog starts in
        // that file's parent, so "C:\pkgs\a.emz" gives "C:\pkgs". If the text is empty, it starts
        // in the adapter firmware directory.
        FileDialog dialog = new FileDialog(parent.getShell(), SWT.OPEN);
        dialog.setText("Select File");
        String currentPath = fileText.getText().trim();
        if (!currentPath.isEmpty()) {
          IPath path = new Path(currentPath);
          if (path.toFile().exists()) {
            dialog.setFilterPath(path.removeLastSegments(1).toOSString());
          }
        } else {
          try {
            IPath dir = FirmwareUtils.getAdapterFirmwareDirectory(device);
            if(dir != null) {
              if (!dir.toFile().exists()) {
                // Uses the parent when the firmware directory itself does not exist yet.
                dir = dir.removeLastSegments(1);
              }
              dialog.setFilterPath(dir.toOSString());
            }
          } catch (IOException e1) {
            // The failure is only logged, and the dialog opens without a starting directory.
            Activator.reporter.logException(e1);
          }
        }
        // "*.emz" comes first, so it is the default filter; "*.*" still allows any file.
        dialog.setFilterExtensions(new String[] {"*.emz", "*.*"});
        String selected = dialog.open();
        // A cancelled dialog returns null and leaves the text unchanged. Setting the text fires
        // the modify listener, which validates the path.
        if (selected != null) {
          fileText.setText(selected);
        }
      }
    });
    installButton = new Button(composite, SWT.NONE);
    GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).applyTo(installButton);
    installButton.setText("Install Package");
    // Stays disabled until the modify listener accepts the typed path.
    installButton.setEnabled(false);
    installButton.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Uses the text exactly as typed, which is the same string that fileIsValid accepted when
        // it enabled this button.
        FirmwareUtils.updateFirmware(device, new Path(fileText.getText()));
      }
    });

    final Label errorLabel = new Label(composite, SWT.NONE);
    GridDataFactory.swtDefaults().applyTo(errorLabel);
    errorLabel.setForeground(Display.getDefault().getSystemColor(SWT.COLOR_RED));
    // Revalidates on every edit. pack(true) resizes the label so the error message is not clipped.
    fileText.addModifyListener(e -> {
      final boolean validFile = fileIsValid(fileText.getText());
      installButton.setEnabled(validFile);
      errorLabel.setText(validFile ? "" : "Please enter a valid path to an installation package file");
      errorLabel.pack(true);
    });
    // Prompts only for devices that Activator has not yet marked.
    if(!Activator.alreadyPrompted(device)) {
      checkForFirmwareUpdate(parent.getShell(), device);
    }
  }

  private void checkForFirmwareUpdate(final Shell shell, final IDevice device) {
    // The version lookups run on the calling thread. Only the dialog is posted asynchronously, so
    // it opens after the page has been built.
    if(FirmwareUtils.firmwareUpdateAvailable(device)) {
      try {
        Version currentVersion = AdapterUtils.getFirmwareVersion(device);
        IPath latestFirmware = FirmwareUtils.getLatestAdapterFirmwarePackage(device);
        Version latestVersion = FirmwareUtils.getAdapterFirmwareFileVersion(latestFirmware.lastSegment());
        Display.getDefault().asyncExec(() -> {
          // The changelog is expected in the same directory as the latest package, under the name
          // "changelog.txt".
          FirmwareUpdateDialog dialog = new FirmwareUpdateDialog(shell, currentVersion, latestVersion, latestFirmware.removeLastSegments(1).append("changelog.txt").toFile());
          // Only a decline marks the device as prompted. Accepting starts the update without
          // marking it.
          if(dialog.open() == MessageDialog.OK) {
            FirmwareUtils.updateFirmware(device, latestFirmware);
          } else {
            Activator.prompted(device);
          }
        });
      } catch (Exception e) {
        // Any failure while reading versions is logged, and no dialog is shown.
        Activator.reporter.logException(e);
      }
    }
  }

  /**
   * Accepts any existing non-directory path and does not check the extension. For example, "" and
   * a directory path both return false.
   */
  private boolean fileIsValid(String path) {
    if (path.isEmpty()) {
      return false;
    }
    File file = new Path(path).toFile();
    if (!file.exists() || file.isDirectory()) {
      return false;
    }

    return true;
  }

  /**
   * okEnabled changes at once on the caller's thread, while the widgets change later on the
   * display thread. The install button is enabled only when enable is true and the path is valid.
   */
  final void enableControls(final boolean enable) {
    okEnabled = enable;
    Display.getDefault().asyncExec(() -> {
      // The null checks cover calls made before fillUI, and the disposal checks cover calls made
      // after the page has closed.
      if (installButton != null && !installButton.isDisposed()) {
        boolean validFile = fileIsValid(fileText.getText());
        installButton.setEnabled(enable && validFile);
      }
      if (debugModeCombo != null && !debugModeCombo.isDisposed()) {
        debugModeCombo.setEnabled(enable);
      }
      if (listener != null) {
        listener.notifyOkStateChange(this);
      }
    });
  }

  private void createDebugModeComposite(Composite parent) {
    Composite composite = new Composite(parent, SWT.NONE);
    GridLayoutFactory.swtDefaults().numColumns(3).applyTo(composite);
    GridDataFactory.swtDefaults().applyTo(composite);
    Label comboLabel = new Label(composite, SWT.NONE);
    comboLabel.setText("Debug Mode:");
    String tooltip = "Available Debug Modes:\n" +
            "* MCU: Debug MCU on kit, debug connector disabled\n" +
            "* IN: External debugger connected to kit\n" +
            "* OUT: Kit debugger used to debug out\n" +
            "* OFF: Disable kit debugging\n";

    comboLabel.setToolTipText(tooltip);
    // READ_ONLY restricts the user to the listed entries.
    ComboViewer optionCombo = new ComboViewer(composite, SWT.DROP_DOWN | SWT.READ_ONLY);

    optionCombo.getCombo().setToolTipText(tooltip);
    GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).applyTo(optionCombo.getCombo());
    optionCombo.setContentProvider(new ArrayContentProvider());
    // The input can hold placeholder strings or DebugModeType values, so both are rendered.
    optionCombo.setLabelProvider(new LabelProvider() {
      @Override
      public String getText(Object element) {
        if (element instanceof String) {
          return (String) element;
        } else if (element instanceof DebugModeType) {
          // Should be superfluous
          return ((DebugModeType) element).toString();
        }
        return "";
      }
    });

    debugModeCombo = optionCombo.getCombo();
    // The shell is captured now so the callback can reach the display even if it arrives late.
    Shell shell = debugModeCombo.getShell();
    // The callback's result goes through applyDebugModeInfo, which posts the widget updates to the
    // display thread.
    boolean infoAvailable = AdapterUtils.getDebugModeInfoAsync(device, debugModeInfo -> {
      applyDebugModeInfo(shell, composite, optionCombo, comboLabel, debugModeInfo);
    });

    // When no information is available yet, a placeholder fills the combo until applyDebugModeInfo
    // replaces the input.
    if(!infoAvailable) {
      String[] defaultOptions = new String[]{"Retrieving..."};
      optionCombo.setInput(defaultOptions);
      optionCombo.setSelection(new StructuredSelection(defaultOptions[0]));
    }

    final Label statusLabel = new Label(composite, SWT.NONE);
    statusLabel.setText("");
    statusLabel.setFont(JFaceResources.getFontRegistry().getItalic(JFaceResources.DIALOG_FONT));
    // The width hint reserves room for "Applying..." and "Applied" so setting the text needs no
    // relayout.
    GridDataFactory.swtDefaults().align(SWT.LEFT, SWT.CENTER).hint(200, SWT.DEFAULT).grab(true, false).applyTo(statusLabel);

    optionCombo.addSelectionChangedListener(
        event -> {
          Object first = ((IStructuredSelection) event.getSelection()).getFirstElement();
          // Placeholder strings such as "Retrieving..." and "Unknown" are ignored, so choosing
          // them starts no job.
          if(!(first instanceof DebugModeType)) {
            return;
          }
          DebugModeType optionValue = (DebugModeType) first;

          // This check also swallows the programmatic selection made in applyDebugModeInfo,
          // because that mode is already stored here.
          if (!currentSelection.isEmpty() && optionValue.equals(currentSelection.get(0))) {
            return;
          }

          // The choice is recorded before the job runs and is kept whatever the job's result.
          currentSelection.clear();
          currentSelection.add(optionValue);

          Job j = new DebugModeJob(device, optionValue);
          j.addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void aboutToRun(IJobChangeEvent event) {
              // Job listener callbacks are posted to the display thread. enableControls posts its
              // own widget updates again.
              Display.getDefault().asyncExec(() -> {
                enableControls(false);
                if (statusLabel.isDisposed()) {
                  return;
                }
                statusLabel.setText("Applying...");
                statusLabel.setForeground(statusLabel.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
              });
            }

            @Override
            public void done(IJobChangeEvent event) {
              Display.getDefault().asyncExec(() -> {
                // The device is refreshed and the controls re-enabled on both success and failure.
                DeviceManager.instance().refresh(device);
                enableControls(true);
                if (statusLabel.isDisposed()) {
                  return;
                }

                // On success the device settings are reset and persisted before launch contexts
                // are notified.
                if (event.getResult().isOK()) {
                  statusLabel.setText("Applied");
                  statusLabel.setForeground(statusLabel.getDisplay().getSystemColor(SWT.COLOR_BLUE));

                  // Reset Target Part
                  device.settings().setTargetPart(null);
                  // Reset Board Overrides
                  device.settings().setBoardOverrides(new IBoardDescriptor[0]);
                  try {
                    DeviceManager.instance().saveDeviceSetting(device.hardware(), device.settings());
                  } catch (IOException e) {
                    Activator.reporter.logError("Failed to save the device settings", e);
                  }
                  // The notification waits one second on a separate single-thread executor.
                  ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
                  Runnable refreshLauncher = () -> LaunchContextManager.instance().notifyContextChanged();
                  service.schedule(refreshLauncher, 1, TimeUnit.SECONDS);
                  // The scheduled notification still runs; the thread ends after it.
                  service.shutdown();
                  // "Applied" is cleared after 5000 ms unless the label has been disposed by then.
                  Display.getDefault().timerExec(5000, () -> {
                    if (statusLabel.isDisposed()) {
                      return;
                    }
                    statusLabel.setText("");
                  });
                } else {
                  // On failure the status is simply cleared, and no error text is shown.
                  statusLabel.setText("");
                }
              });
            }

          });

          AdapterUtils.scheduleDebugModeJob(j);
        }
    );
  }

  private void applyDebugModeInfo(Shell shell, Composite composite, ComboViewer viewer, Label label, AdapterUtils.DebugModeInfo info) {
    // Returns when the page's shell is already gone, because there is then no display to post to.
    if(shell == null || shell.isDisposed()) {
      return;
    }
    final Display display = shell.getDisplay();
    if(display == null) {
      return;
    }
    display.asyncExec(() -> {
      // The page may have closed before the information arrived.
      if (composite.isDisposed() || debugModeCombo.isDisposed()) {
        return;
      }

      // The supported list and the current mode must both be present; otherwise the combo shows
      // "Unknown".
      if(info != null && info.supportedDebugModes != null && info.currentDebugMode != null) {
        viewer.setInput(info.supportedDebugModes);
        // With only one supported mode there is nothing to choose, so the label shows the mode and
        // the combo is hidden.
        if(info.supportedDebugModes.size() == 1) {
          label.setText("Debug Mode: " + info.currentDebugMode);
          viewer.getCombo().setVisible(false);
        }

        // This must happen before setSelection, so the selection listener sees an equal mode and
        // returns without starting a job.
        currentSelection.add(info.currentDebugMode);
        viewer.setSelection(new StructuredSelection(info.currentDebugMode));
      } else {
        String[] failOptions = new String[]{"Unknown"};
        viewer.setInput(failOptions);
        viewer.setSelection(new StructuredSelection(failOptions[0]));
      }
      // Lays out again because the label text and the combo's visibility may have changed.
      composite.layout(true, true);
    });
  }
}
