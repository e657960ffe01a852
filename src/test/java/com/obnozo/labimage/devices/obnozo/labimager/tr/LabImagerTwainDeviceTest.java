/*
 * Exercises LabImagerTwainDevice against the TWAIN classes in SK.gnome, whose sources are image
 * files in a class-wide temporary folder named by the "twain.sources" property. The device's
 * dialogs run their own event loops, so each test queues Consumer<Shell> steps with answer()
 * before the call that opens them. A 50 ms display timer then gives each newly visible shell the
 * next step, in order. Steps locate widgets by their depth-first position through widgets(), so
 * they depend on how the device builds its dialogs. The answer queue is static state that
 * forgetAnswers empties after every test.
 */
package com.obnozo.labimage.devices.obnozo.labimager.tr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.hibernate.Session;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.db.external.utility.LIPersistenceUtilityRegistry;
import com.obnozo.labimage.core.model.datamodelBasics.Setting;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueBoolean;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueString;
import com.obnozo.labimage.core.model.datamodelBasics.SettingValueStringLarge;
import com.obnozo.labimage.core.model.datamodelCalibration.Calibration;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.core.model.datamodelDevices.ExtendedImage;
import com.obnozo.labimage.core.model.datamodelDevices.ImageSignature;
import com.obnozo.labimage.core.model.external.helper.LIHelperBasics;
import com.obnozo.labimage.devices.obnozo.labimager.tr.external.Messages;

import ij.gui.Roi;

public class LabImagerTwainDeviceTest {
	/**
	 * One folder for the whole class, created before layGlass runs; lrcal() asks for unnamed
	 * files, so repeated calls never clash with 7.png or with each other.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/** the gray values of the wedge's steps on the glass of source "7" */
	private static final double[] STEPS = IntStream.range(0, 24).mapToDouble(i -> 10 * i + 5).toArray();
	/**
	 * Pending dialog answers shared by answer() and its timer; only touched on the display's
	 * thread, where timerExec runs its code.
	 */
	private static final Deque<Consumer<Shell>> answers = new ArrayDeque<Consumer<Shell>>();
	/**
	 * Presses a dialog's default button by sending a Selection event instead of a real click; a
	 * shell without a default button makes this step throw.
	 */
	private static final Consumer<Shell> OK = shell -> shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());

	/**
	 * JUnit builds a new test object per test, so each test gets its own device and an instance
	 * with no settings, while the display and folder are shared.
	 */
	private final Display display = Display.getDefault();
	private final LabImagerTwainDevice device = new LabImagerTwainDevice();
	private final DeviceInstance instance = new DeviceInstance();

	@BeforeClass
	public static void layGlass() throws Exception {
		// Set before any source is listed; TwainManager.listSources() reads it on every call and
		// names each source after its file without the extension.
		System.setProperty("twain.sources", folder.getRoot().getPath());
		// source "7": a gray wedge of 24 steps beside the bar that the device finds it by
		BufferedImage wedge = new BufferedImage(330, 290, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < 290; y++) {
			for (int x = 0; x < 330; x++) {
				boolean bar = x >= 160 && x < 310 && y >= 20 && y < 270;
				boolean step = x >= 136 && x < 157 && y >= 20 && y < 260;
				// Worked pixel: at (140, 45) the step test holds and (45 - 20) / 10 = 2 picks
				// STEPS[2] = 25; at (200, 45) the bar gives 95; everything else is white 255.
				wedge.getRaster().setSample(x, y, 0, step ? (int) STEPS[(y - 20) / 10] : bar ? 95 : 255);
			}
		}
		// A one-band gray PNG, so TwainSource reports pixel type 1 and, at its default resolution
		// 300, a frame of 330 / 300 = 1.1 by 290 / 300.
		ImageIO.write(wedge, "png", folder.newFile("7.png"));
		// source "2.5": a colour image
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", folder.newFile("2.5.png"));
	}

	@After
	public void forgetAnswers() {
		// Drops steps left by a test that failed before its dialogs opened, so they cannot answer
		// the next test's dialogs; the timer stops at its next tick.
		answers.clear();
	}

	/** Answers the dialogs that open from now on, in order, each with its step. */
	@SafeVarargs
	private final void answer(Consumer<Shell>... steps) {
		answers.addAll(Arrays.asList(steps));
		// Shells already open now are never answered; only dialogs that appear after this call
		// count.
		Set<Shell> known = new HashSet<Shell>(Arrays.asList(display.getShells()));
		// The timer fires while the device's dialog spins its own loop, which is why steps must be
		// queued before the call that opens the dialog.
		display.timerExec(50, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					// known.add() is false for a shell seen before, so each dialog takes one step;
					// the break hands out one step per tick, so a dialog opened by a step is
					// served later.
					if (shell.isVisible() && known.add(shell) && !answers.isEmpty()) {
						answers.poll().accept(shell);
						break;
					}
				}
				// Polls only while steps remain; tests assert an empty queue afterwards to prove
				// every expected dialog opened.
				if (!answers.isEmpty()) {
					display.timerExec(50, this);
				}
			}
		});
	}

	private static Consumer<Shell> type(String text) {
		return shell -> {
			widgets(shell, Text.class).get(0).setText(text);
			OK.accept(shell);
		};
	}

	/**
	 * Pre-order walk: the control itself, then each child in getChildren() order; tests index into
	 * the result, so positions depend on that order.
	 */
	private static <T> List<T> widgets(Control control, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(control)) {
			found.add(type.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(widgets(child, type));
			}
		}
		return found;
	}

	private void addSource(String name) {
		// Appends rather than replaces; a test that needs another source clears the settings
		// first.
		instance.getSettings().add(LIHelperBasics.createSettingAndSettingValue(LabImagerTwainDevice.sourceSettingKey, name));
	}

	private static String lrcal(String body) throws Exception {
		File file = folder.newFile();
		// Twenty-four known values from 2.35 down to 0.05 in steps of 0.1, one per wedge step; the
		// body becomes the last lines, so lrcal("") adds no region lines.
		Files.writeString(file.toPath(), "gray=2.35 2.25 2.15 2.05 1.95 1.85 1.75 1.65 1.55 1.45 1.35 1.25 1.15 1.05 0.95 0.85 0.75 0.65 0.55 0.45 0.35 0.25 0.15 0.05\nfunction=linear\n" + body);
		return file.getPath();
	}

	private static double[] measured(Calibration calibration) {
		String values = ((SettingValueStringLarge) LIHelperBasics.getSettingsValue(calibration.getSettings(),
				LIHelperCalibration.MEASURED_GRAY_VALUES_KEY)).getValueStringLarge();
		// The values were joined with single spaces, so splitting on one space restores each
		// number.
		return Arrays.stream(values.split(" ")).mapToDouble(Double::parseDouble).toArray();
	}

	@Test
	public void activatorLivesWithTheFramework() throws Exception {
		// A real Equinox framework with storage in the temporary folder supplies the bundle
		// context that the activator needs.
		Framework framework = new EquinoxFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, folder.newFolder().getPath()));
		framework.start();
		Activator activator = new Activator();
		activator.start(framework.getBundleContext());
		assertSame(activator, Activator.getDefault());
		activator.stop(framework.getBundleContext());
		assertNull(Activator.getDefault());
		framework.stop();
	}

	@Test
	public void descriptionRowsComeFromTheSettings() {
		// with the keys hidden, a text setting is source, frame, resolution and message at once
		List<Setting> settings = List.of(LIHelperBasics.createSettingAndSettingValue(LabImagerTwainDevice.sourceSettingKey, "A"),
				LIHelperBasics.createSettingAndSettingValue(LabImagerTwainDevice.hideDialogSettingKey, true));
		// Rows come keyed by row number, each an array whose index 1 holds the shown value.
		Map<Integer, String[]> rows = device.getDeviceSettingsWithDescription(settings);
		assertEquals(Set.of(0, 1, 2, 3, 4, 5, 6), rows.keySet());
		assertEquals("A", rows.get(0)[1]);
		assertEquals(Messages.DeviceLabImagerTr_24, rows.get(1)[1]);
		assertTrue(rows.get(5)[1].contains(Messages.DeviceLabImagerTr_12 + " A"));
		// an empty text gives no coordinates, so no scan region
		rows = device.getDeviceSettingsWithDescription(List.of(LIHelperBasics.createSettingAndSettingValue(LabImagerTwainDevice.sourceSettingKey, ""),
				LIHelperBasics.createSettingAndSettingValue(LabImagerTwainDevice.hideDialogSettingKey, false)));
		assertEquals(Set.of(1), rows.keySet());
		assertEquals(Messages.DeviceLabImagerTr_25, rows.get(1)[1]);
	}

	@Test
	public void settingsPageProbesTheSourceAndValidatesTheResolution() {
		addSource("7");
		// in a comma locale too, the page shows the frame as the capture stores and parses it
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		LabImagerTwainDevice device = new LabImagerTwainDevice();
		// The German locale is in force only while the constructor runs; restoring it at once
		// keeps the rest of this test and later tests in the old locale.
		Locale.setDefault(locale);
		Shell shell = new Shell(display);
		device.getSettingsComposite(shell, instance);
		List<Text> texts = widgets(shell, Text.class);
		List<Button> buttons = widgets(shell, Button.class);
		// The first button probes the source and fills the page from its report: 330 pixels / 300
		// = 1.1 in texts[3] and the default resolution 300.0 in texts[5].
		buttons.get(0).notifyListeners(SWT.Selection, new Event());
		assertEquals("7", texts.get(0).getText());
		assertEquals("1.1", texts.get(3).getText());
		assertEquals("300.0", texts.get(5).getText());
		assertTrue(buttons.get(2).getSelection());
		assertFalse(buttons.get(1).getSelection());

		// A resolution that is not a number fails validation with one message dialog, answered by
		// the single OK; the empty queue proves it opened.
		texts.get(5).setText("fine");
		answer(OK);
		assertFalse(device.isValid());
		assertTrue(answers.isEmpty());
		texts.get(5).setText("150");
		assertTrue(device.isValid());
		shell.dispose();
	}

	@Test
	public void captureScansAndWritesTheReportedValuesBack() {
		// No file 9.png exists, so no source has this name; the device shows one dialog and
		// returns null.
		addSource("9");
		answer(OK);
		assertNull(device.captureDataFromDeviceInstance(instance));
		assertTrue(answers.isEmpty());

		// the one text setting names the source and sets frame and resolution to 2.5
		instance.getSettings().clear();
		addSource("2.5");
		ExtendedImage image = (ExtendedImage) device.captureDataFromDeviceInstance(instance);
		assertEquals(40, image.getImagePlus().getWidth());
		assertEquals(30, image.getImagePlus().getHeight());
		List<Setting> settings = instance.getSettings();
		// Checked by position: afterwards the first three settings hold the text and two flags
		// that the capture wrote.
		assertEquals("3", ((SettingValueString) settings.get(0).getValue()).getValueString());
		assertFalse(((SettingValueBoolean) settings.get(1).getValue()).isValueBoolean());
		assertTrue(((SettingValueBoolean) settings.get(2).getValue()).isValueBoolean());
	}

	@Test
	public void firstCalibrationFindsTheWedgeAndAsksForTheValidity() throws Exception {
		addSource("7");
		answer(Shell::close);
		assertNull(device.calibrate(instance));
		// A file that fails the name check costs one dialog and returns null, so no further steps
		// are queued.
		answer(type(lrcal(":8")));
		assertNull(device.calibrate(instance));
		assertTrue(answers.isEmpty());

		// the name check compares the second character of the file's last line; the file has no regions,
		// which are found again by dragging over the bar from its lower right to its upper left
		answer(type(lrcal(":7")), OK, shell -> {
			widgets(shell, Button.class).stream().filter(b -> (b.getStyle() & SWT.TOGGLE) != 0).findFirst().get().setSelection(true);
			Canvas canvas = widgets(shell, Canvas.class).stream().filter(c -> c.getClass() == Canvas.class).findFirst().get();
			// Laying out first gives the canvas its real size, which the scale needs; with height
			// zero every event would land at 0.
			shell.layout(true, true);
			// Maps image pixels to canvas pixels through the wedge's 290 rows: with a
			// 580-pixel-high canvas the scale is 2 and the press at (300, 260) arrives at (600,
			// 520).
			double scale = canvas.getSize().y / 290.0;
			// Both drag corners, (300, 260) and (170, 30), lie inside the bar, which spans x 160
			// to 309 and y 20 to 269.
			for (int[] point : new int[][] { { SWT.Paint, 0, 0 }, { SWT.MouseDown, 300, 260 }, { SWT.MouseMove, 170, 30 }, { SWT.MouseUp, 170, 30 } }) {
				Event event = new Event();
				// Listeners that draw need a GC, so each event gets a fresh one on the canvas,
				// disposed right after to free its native handle.
				event.gc = new GC(canvas);
				event.x = (int) (point[1] * scale);
				event.y = (int) (point[2] * scale);
				canvas.notifyListeners(point[0], event);
				event.gc.dispose();
			}
			OK.accept(shell);
		}, OK, shell -> {
			widgets(shell, Button.class).stream().filter(b -> (b.getStyle() & SWT.CHECK) != 0).findFirst().get().setSelection(true);
			type("30").accept(shell);
		});
		CalibrationDevice calibration = device.calibrate(instance);
		assertEquals(30, calibration.getValidityPeriod());
		assertTrue(calibration.isForceCalibration());
		assertArrayEquals(STEPS, measured(calibration), 0.001);
	}

	@Test
	public void recalibrationScansWithTheStoredRegions() throws Exception {
		addSource("7");
		StringBuffer parameters = new StringBuffer(Files.readString(new File(lrcal("")).toPath()));
		for (int i = 0; i < 24; i++) {
			// Region i is x 141, y 23 + 10i, 15 by 5; for i = 0 that is x 141 to 155, y 23 to 27,
			// inside step 0 (x 136 to 156, y 20 to 29), whose gray is 5.
			parameters.append(141).append(';').append(23 + 10 * i).append(";15;5\n");
		}
		// Zero arrays and no Roi objects: createCalibrationDevice adds Roi bounds only when the
		// parameters hold no region lines, so the 24 lines above are the regions.
		CalibrationDevice stored = LIHelperCalibration.createCalibrationDevice(new double[24], new double[24], "linear",
				parameters.toString(), new Roi[0], new byte[0][]);
		stored.setComment("wedge no. 12");
		stored.setMeasurementX("gray");
		stored.setMeasurementY("density");
		stored.setValidityPeriod(14);
		// Saved and committed before it becomes current, so it exists in the database when the
		// device recalibrates from it.
		Session session = LIPersistenceUtilityRegistry.getInstance().getPersistenceUtility("").createSession();
		session.beginTransaction();
		session.save(stored);
		session.getTransaction().commit();
		session.close();
		instance.setCurrentCalibration(stored);

		// With stored regions only two dialogs open, both answered with OK.
		answer(OK, OK);
		CalibrationDevice fresh = device.calibrate(instance);
		assertEquals("wedge no. 12", fresh.getComment());
		assertEquals("gray", fresh.getMeasurementX());
		assertEquals("density", fresh.getMeasurementY());
		assertEquals(14, fresh.getValidityPeriod());
		assertArrayEquals(STEPS, measured(fresh), 0.001);

		// A current calibration that is a plain Calibration, not a CalibrationDevice, makes
		// calibrate return null.
		instance.setCurrentCalibration(new Calibration("ann", new Date()));
		assertNull(device.calibrate(instance));
	}

	@Test
	public void historyListsTheCalibrations() {
		instance.getCalibrations().add(new CalibrationDevice("ann", new Date()));
		instance.getCalibrations().add(new Calibration("bob", new Date()));
		List<String> items = new ArrayList<String>();
		answer(shell -> {
			// Reads the items while the dialog is still open, before OK closes it and disposes the
			// list.
			items.addAll(Arrays.asList(widgets(shell, org.eclipse.swt.widgets.List.class).get(0).getItems()));
			OK.accept(shell);
		});
		device.showCalibrationHistory(instance);
		assertEquals(2, items.size());
		assertTrue(items.get(0).contains("ann"));
	}

	@Test
	public void detailsShowTheCalibration() {
		CalibrationDevice calibration = LIHelperCalibration.createCalibrationDevice(new double[] { 1 }, new double[] { 2 },
				"linear", "gray=1\nfunction=linear\n1;2;3;4", new Roi[0], new byte[0][]);
		calibration.setMeasurementX("gray");
		String details = device.getCalibrationDetails(instance, calibration);
		assertTrue(details.startsWith(Messages.DeviceLabImagerTr_1 + " " + calibration.getUser() + "\n"));
		assertTrue(details.contains(Messages.DeviceLabImagerTr_4 + " gray\n"));
		assertTrue(details.endsWith("gray=1\nfunction=linear\n1;2;3;4\n"));
		assertNull(device.getCalibrationDetails(instance, null));
	}

	@Test
	public void imageSourceMessageNamesTheSignatureAndTheSettings() {
		addSource("7");
		Date date = new Date();
		String message = device.getImageSourceMessage(instance, new ImageSignature("ann", date));
		assertTrue(message.contains("ann") && message.contains(date.toString()));
		assertTrue(message.endsWith("\n7"));
	}
}
