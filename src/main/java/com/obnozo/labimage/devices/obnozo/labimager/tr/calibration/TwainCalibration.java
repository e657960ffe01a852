/*
 * Calibrates a TWAIN scanner against a gray wedge. calibrate reads a calibration file chosen by
 * the user, checks the scanner name recorded in it, and reads ROIs and known gray values from it.
 * It then configures the source, waits for the user to confirm that the wedge is inserted, and
 * scans. When the file holds no ROIs, RoiSelectionDialog detects them with findRois and lets the
 * user refine and save them. The measured ROI gray values and the known values form a
 * CalibrationDevice, which is shown in a traffic-light dialog. The text buffer read from the file
 * is shared: the dialog appends to it, and calibrate later stores its whole contents.
 */
package com.obnozo.labimage.devices.obnozo.labimager.tr.calibration;

import SK.gnome.morena.MorenaException;
import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainManager;
import SK.gnome.twain.TwainSource;

import com.obnozo.labimage.core.calibration.external.LIExceptionCalibration;
import com.obnozo.labimage.core.calibration.external.LIHelperCalibration;
import com.obnozo.labimage.core.calibration.external.LIHelperCalibrationMorena;
import com.obnozo.labimage.core.calibration.external.Messages;
import com.obnozo.labimage.core.helper.external.LIHelperPlatform;
import com.obnozo.labimage.core.helper.external.LIImageBlobConverter;
import com.obnozo.labimage.core.helper.external.LISwtAwtBridge;
import com.obnozo.labimage.core.model.datamodelCalibration.CalibrationDevice;
import com.obnozo.labimage.core.model.datamodelDevices.DeviceInstance;
import com.obnozo.labimage.devices.obnozo.labimager.tr.Activator;
import com.obnozo.labimage.devices.obnozo.labimager.tr.LabImagerTwainDevice;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;
import ij.process.ImageStatistics;

import java.awt.Point;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class TwainCalibration {
	/**
	 * ROI size in image pixels. findRois centres each ROI on its computed point by subtracting
	 * half of these values.
	 */
	private static final int roiWidth = 15;
	private static final int roiHeight = 5;
	public static boolean calibrationDone = false;

	/**
	 * Read by the outer methods: [0] is the line prefix parseSourceName looks for, [1] the charge
	 * header prefix, [2] and [4] the save-dialog filter extension and name, and [3] the prefix of
	 * each saved ROI line.
	 */
	private static final String[] strings;
	static {
		// strings are stored XOR-obfuscated with a five-character key
		String[] encoded = new String[] {"", "", "", "", ""}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		strings = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int key;
				switch (k % 5) {
					case 0:
						key = 27;
						break;
					case 1:
						key = 25;
						break;
					case 2:
						key = 14;
						break;
					case 3:
						key = 78;
						break;
					default:
						key = 20;
						break;
				}
				chars[k] = (char) (chars[k] ^ key);
			}
			strings[n] = new String(chars).intern();
		}
	}
	
	//*************************************************************
	//*** API
	//*************************************************************

	static void setupScanner(TwainSource currentSource) throws LIExceptionCalibration {
		try {
			 currentSource.setUnits(0);
		     currentSource.setFrame(0, 0, 8, 10);
		     currentSource.setResolution(96);
		     // The finally block in calibrate sets this back to true.
		     currentSource.setVisible(false);
		} catch (MorenaException e) {
			// Only the message is kept. The exception still passes through calibrate's finally
			// block, so the TWAIN manager is closed.
			throw new LIExceptionCalibration(e.getMessage());
		}
	}
	
	/**
	 * Returns null when the scan yields no image. It throws when the file dialog is cancelled,
	 * when the scanner name does not match, or when the wedge dialog is not confirmed with OK.
	 */
	public CalibrationDevice calibrate(TwainSource currentSource, DeviceInstance instance) throws LIExceptionCalibration {
		try {
			String filePath = LIHelperCalibration.openDialogCalibrationLrcal();
			if (filePath == null) {
				throw new LIExceptionCalibration(Messages.CalibrationProcessFirstLabImagerTr_12);
			}
			
			StringBuffer buffer = LIHelperCalibration.readStringBufferFromOriginal(filePath);
			String originalScannerName = parseSourceName(buffer);
			// parseSourceName returns an empty string when the file has no matching line, and such
			// a file fails this check against any real source name.
			if (currentSource != null 
					&& !originalScannerName.equals(currentSource.toString())) {
				throw new LIExceptionCalibration(Messages.CalibrationProcessFirstLabImagerTr_4);
			}
			
			Roi[] rois = LIHelperCalibration.getRoisFromStringBuffer(buffer);
			double[] knownGrayValues = LIHelperCalibration.getGrayValuesFromStringBuffer(buffer);
			
			// Runs only after the file has passed its checks and before the wedge prompt, so the
			// scan uses the fixed frame and resolution.
			setupScanner(currentSource);
			
			//select gray scale
			InsertGrayWedgeDialog grayWedgeDialog = new InsertGrayWedgeDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
			if (grayWedgeDialog.open() != IDialogConstants.OK_ID) {
				// The exception carries no message; it only aborts the calibration.
				throw new LIExceptionCalibration();
			}

			ImagePlus imp = LIHelperCalibrationMorena.getImagePlusFromMorena(currentSource); 
			if (imp == null) {
				// A missing image ends the calibration without an exception, and the finally block
				// still runs.
				return null;
			}
			
			// The ROIs come from the dialog whichever way it was closed. They can be empty when
			// detection found no matching bar.
			if (rois.length == 0) {
				File f = new File(filePath);
				RoiSelectionDialog dialog = new RoiSelectionDialog(imp, f.getAbsoluteFile().getParent(), f.getName(), buffer);
				dialog.open();
				rois = dialog.getRois();
			}
						
			//compute rois gray value
			double[] grayValuesVer = LIHelperCalibration.getGrayValues(imp, rois);
			
			//read function
			String function = LIHelperCalibration.readFunction(buffer, false);
			
			//keep roi string
			String roiString = buffer.toString();
			
			//create calibration device
			CalibrationDevice device = LIHelperCalibration.createCalibrationDevice(knownGrayValues, grayValuesVer, function, roiString, rois, 
					new byte[][]{LIImageBlobConverter.convertToBlob(imp)});
			device.setMeasurementX(com.obnozo.labimage.core.diagram.external.Messages.DialogTwainCalibration_9);
			device.setMeasurementY(com.obnozo.labimage.core.diagram.external.Messages.DialogCalibrationTwainDefaultRoutine_0);
			
			//open TrafficLight dialog
			LIHelperCalibration.openDialogCalibrationTrafficLight(device, LabImagerTwainDevice.ratioLow, LabImagerTwainDevice.ratioHigh);
			return device;
		} finally {
			if (currentSource != null) {
				currentSource.setVisible(true);
			}
			try {
				TwainManager.close();
			} catch (TwainException e) {
				e.printStackTrace();
			}
		}
	}


	//*************************************************************
	//*** Utils
	//*************************************************************

	private String parseSourceName(StringBuffer buffer) {
		// Stays empty when no line starts with the prefix. When several lines do, the last one
		// wins.
		String ret = "";
		String[]split = buffer.toString().split("\n"); //$NON-NLS-1$
		for (String s : split) {
			if (s.startsWith(strings[0])) {
				ret = s.split("")[1]; //$NON-NLS-1$
			}
		}
		return ret;
	}
	
	/**
	 * Detects the wedge bar in a thresholded 8-bit copy and returns 24 ROIs stacked down a column
	 * just left of the bar. Passing -1 for min or max selects the default 80 or 110 for that
	 * bound.
	 */
	private Roi[] findRois(ImagePlus imp, double min, double max) {
				
		ArrayList<Roi> rois = new ArrayList<Roi>();
		// Working on a duplicate leaves the scan untouched. convertToByte(true) scales the pixel
		// values into 0 to 255, the range the thresholds apply to.
		ImageProcessor ip = imp.getProcessor().duplicate().convertToByte(true);
		if (min == -1) {
			min = 80;
		}
		if (max == -1) {
			max = 110;
		}
		ip.setThreshold(min, max, ImageProcessor.NO_LUT_UPDATE);
		
		// analyze particles
		ImagePlus maskImp = new ImagePlus("", ip);
		ResultsTable rt = new ResultsTable();
		int options = ParticleAnalyzer.SHOW_NONE | ParticleAnalyzer.RECORD_STARTS;
		int measurements = Measurements.RECT;
		ParticleAnalyzer pa = new ParticleAnalyzer(
				options, measurements, rt, 100, Double.POSITIVE_INFINITY);
			pa.analyze(maskImp);
		int rtCounter = rt.getCounter();
		
		//analyze results
		if (rtCounter > 0) {
			float[] xF = rt.getColumn(ResultsTable.ROI_X);
			float[] yF = rt.getColumn(ResultsTable.ROI_Y);
			float[] widthF = rt.getColumn(ResultsTable.ROI_WIDTH);
			float[] heightF = rt.getColumn(ResultsTable.ROI_HEIGHT);
				
			int barIndex = -1;
			int areaSize = Integer.MIN_VALUE;
			for (int j=0; j < xF.length; j++) {
				//size check
				if (heightF[j] > widthF[j]) {//bar
					// Keeps only particles taller than wide whose width divided by height is
					// within 0.05 of 0.58. For example, 58×100 passes with 0.58, and 65×100 fails
					// because its distance from 0.58 is 0.07.
					if (Math.abs(((widthF[j]/heightF[j]) - 0.58)) < 0.05) {//ratio check
						// Of the candidates that pass, the one with the largest bounding-box area
						// is kept as the bar.
						if (heightF[j]*widthF[j] > areaSize) {
							areaSize = (int) (heightF[j]*widthF[j]);
							barIndex = j;
						}
					}
				}
			}
			if (barIndex > -1) {
			
				// Places the column 7.5% of the bar width left of the bar's left edge. For
				// example, x=200 and width=58 give 200−4.35, truncated to 195.
				int roiStartX = (int) (xF[barIndex] - widthF[barIndex]*0.075f);
				
				// The vertical step is 7.2% of the bar width: width 58 gives 4.176, truncated to
				// 4, and the first centre is then y+2 (4/2 in integer division).
				int roiMinMaxSpace = (int) (widthF[barIndex]*0.072f);
				int roiStartY = (int) (yF[barIndex] + roiMinMaxSpace/2);
				for (int i =0; i < 24; i++) {
					// With the example numbers, each ROI has left edge 195−7=188 and top edge
					// y+2−2+4i.
					rois.add(new Roi(roiStartX - roiWidth/2, roiStartY - roiHeight/2 + i*roiMinMaxSpace, roiWidth, roiHeight));
				}
			}
		}
		
		// Empty when no particle was found or none passed the shape check.
		return rois.toArray(new Roi[0]);
	}
	
	//*************************************************************
	//*** Dialog
	//*************************************************************

	class RoiSelectionDialog extends Dialog implements MouseListener, MouseMoveListener {

		private final ImagePlus imp;
		private Roi[] rois;
		private Image image;
		private Image imageInfo;
		
		/**
		 * Stored in canvas pixels; each use divides them by scale to get image coordinates.
		 */
		private Point dragStart = null;
		private Point dragEnd = null;
		private Button btnAddProfile;
		
		/**
		 * Set on each paint. mouseUp uses the value from the last paint to map the drag into image
		 * coordinates.
		 */
		private float scale;
		/**
		 * The directory and file name of the opened calibration file, used only as the defaults
		 * for the save dialog.
		 */
		private final String filePath;
		private final String fileName;
		private final StringBuffer content;
		
		/**
		 * This table hides the outer class's table inside the dialog. Only the info image lookup
		 * reads it, while appendHeader and saveRois keep using the outer one.
		 */
		private final static String[] strings;
		static {
			// strings are stored XOR-obfuscated with a five-character key
			String[] encoded = new String[] {"", ""}; //$NON-NLS-1$ //$NON-NLS-2$
			strings = new String[encoded.length];
			for (int n = 0; n < encoded.length; n++) {
				char[] chars = encoded[n].toCharArray();
				for (int k = 0; k < chars.length; k++) {
					int key;
					switch (k % 5) {
						case 0:
							key = 114;
							break;
						case 1:
							key = 38;
							break;
						case 2:
							key = 65;
							break;
						case 3:
							key = 80;
							break;
						default:
							key = 3;
							break;
					}
					chars[k] = (char) (chars[k] ^ key);
				}
				strings[n] = new String(chars).intern();
			}
		}
	
		
		public RoiSelectionDialog(ImagePlus imp, String path, String fileName, StringBuffer content) {
			super(LIHelperPlatform.getDisplay().getActiveShell());
			this.imp = imp;
			this.filePath = path;
			this.fileName = fileName;
			this.content = content;
			// Detection runs with the default thresholds, so the dialog opens with ROIs already
			// marked.
			rois = TwainCalibration.this.findRois(imp, -1, -1);
		}
		
		public Roi[] getRois() {
			return rois;
		}
		
		@Override
		protected void configureShell(Shell newShell) {
			super.configureShell(newShell);
			newShell.setSize(800, 600);
			newShell.setText(Messages.CalibrationProcessFirstLabImagerTr_5);
		}
		
		@Override
		protected Control createDialogArea(Composite parent) {
			Composite dialogArea = new Composite(parent, SWT.NONE);
			dialogArea.setLayout(new GridLayout(2, false));
			dialogArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
			//image
			this.image = LISwtAwtBridge.convertAWT_SWT(this.imp);
			Canvas imageCanvas = new Canvas(dialogArea, SWT.DOUBLE_BUFFERED | SWT.BORDER);
			imageCanvas.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			imageCanvas.addPaintListener(new PaintListener() {
				
				public void paintControl(PaintEvent e) {
					Canvas canvas = ((Canvas) e.widget);
					
					float imageHeight = imp.getHeight();
					float canvasHeight = canvas.getSize().y;
					// Fits the image height to the canvas height; width is ignored. For example, a
					// 1000-pixel-high image on a 500-pixel-high canvas gives 0.5.
					scale = canvasHeight / imageHeight;
					
					//draw image inside of scaled transformation gc
					Transform transform = new Transform(canvas.getDisplay());
					transform.scale(scale, scale);
					// With this transform set, the image and the ROI rectangles are drawn in image
					// coordinates.
					e.gc.setTransform(transform);
					
					e.gc.drawImage(image, 0, 0);

					//draw all rois
					e.gc.setForeground(ColorConstants.red);
					for (Roi roi : rois) {
						e.gc.drawRectangle(roi.getBounds().x, roi.getBounds().y, roi.getBounds().width, roi.getBounds().height);
					}
					
					//draw selection of new profile
					if (btnAddProfile.getSelection() && dragStart != null && dragEnd != null) {
						// Dividing by scale undoes the transform. At scale 0.5, a 100-pixel drag
						// becomes 200 image pixels and is drawn 100 pixels wide again.
						e.gc.drawRectangle((int) (Math.min(dragStart.x, dragEnd.x) / scale), (int) (Math.min(dragStart.y, dragEnd.y) / scale), (int) (Math.abs(dragEnd.x - dragStart.x) / scale), (int) (Math.abs(dragEnd.y - dragStart.y) / scale));
					}
								
					// The transform is created on each paint, so it is disposed on each paint.
					transform.dispose();
					if (calibrationDone) {
						InsertGrayWedgeDialog.counter++;
					}
				}
			});
			imageCanvas.addMouseListener(this);
			imageCanvas.addMouseMoveListener(this);
			
			//button area
			Composite buttonArea = new Composite(dialogArea, SWT.BORDER);
			buttonArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
			buttonArea.setLayout(new GridLayout());
			
			Label labelInfo = new Label(buttonArea, SWT.WRAP);
			labelInfo.setText(Messages.CalibrationProcessFirstLabImagerTr_6);

			Label labelImage = new Label(buttonArea, SWT.WRAP);
			// Uses the (plugin id, path) order; the resulting image is disposed in close.
			imageInfo = Activator.imageDescriptorFromPlugin(strings[0], strings[1]).createImage();
			labelImage.setImage(imageInfo);

			// While the toggle is pressed, mouse drags on the canvas mark a region that redoes
			// detection.
			btnAddProfile = new Button(buttonArea, SWT.TOGGLE);
			btnAddProfile.setText(Messages.CalibrationProcessFirstLabImagerTr_7);
			btnAddProfile.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			Composite chargeArea = new Composite(buttonArea, SWT.NONE);
			GridLayout chargeLayout = new GridLayout(2, false);
			chargeLayout.marginWidth = 0;
			chargeArea.setLayout(chargeLayout);
			chargeArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			Label labelCharge = new Label(chargeArea, SWT.NONE);
			labelCharge.setText(Messages.CalibrationProcessFirstLabImagerTr_0);
			
			final Text textCharge = new Text(chargeArea, SWT.BORDER);
			textCharge.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			Button btnNext = new Button(buttonArea, SWT.NONE);
			GridData btnNextGD = new GridData(SWT.FILL, SWT.FILL, true, false);
			btnNextGD.verticalAlignment = SWT.END;
			btnNext.setLayoutData(btnNextGD);
			btnNext.setText(Messages.CalibrationProcessFirstLabImagerTr_8);
			btnNext.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					// The charge header is appended before the ROI lines, so it comes first in the
					// file. Each press appends both again to the shared buffer.
					appendHeader(textCharge.getText(), content);
					saveRois(rois, filePath, fileName, content);
				}
			});
			
			if (InsertGrayWedgeDialog.counter != 0) {
				TwainCalibration.calibrationDone = !TwainCalibration.calibrationDone;
			}
			return dialogArea;
		}
				
		@Override
		public boolean close() {
			// Both images were created by this dialog, so it disposes them here.
			if (image != null && !image.isDisposed()) {
				image.dispose();
			}
			if (imageInfo != null && !imageInfo.isDisposed()) {
				imageInfo.dispose();
			}
			return super.close();
		}
		
		@Override
		protected void createButtonsForButtonBar(Composite parent) {
			createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		}
		
		public void mouseMove(MouseEvent e) {
			if (btnAddProfile.getSelection()) {
				// Redrawing lets the paint listener show the rectangle as it grows.
				this.dragEnd = new Point(e.x, e.y);
				((Canvas) e.widget).redraw();
			}
		}
		
		public void mouseDoubleClick(MouseEvent e) {}
		
		public void mouseDown(MouseEvent e) {
			if (btnAddProfile.getSelection()) {
				// Both points start equal, so a click without movement gives a zero-size region.
				this.dragStart = new Point(e.x, e.y);
				this.dragEnd = new Point(e.x, e.y);
			}
		}
		
		public void mouseUp(MouseEvent e) {
			if (btnAddProfile.getSelection()) {
				ImageProcessor ip = this.imp.getProcessor();
				// Converts the drag into image coordinates and crops that region. Its minimum and
				// maximum pixel values then become the threshold for a fresh detection.
				ip.setRoi((int) (Math.min(dragStart.x, dragEnd.x) / scale), (int) (Math.min(dragStart.y, dragEnd.y) / scale),
						(int) (Math.abs(dragEnd.x - dragStart.x) / scale), (int) (Math.abs(dragEnd.y - dragStart.y) / scale));
				ip = ip.crop();
				ImageStatistics stats = ImageStatistics.getStatistics(ip, Measurements.MIN_MAX, null);

				//find rois
				rois = findRois(imp, stats.min, stats.max);
				
				//clean
				this.dragStart = null;
				this.dragEnd = null;
				((Canvas) e.widget).redraw();
			}
		}
	
	}
	
	private void appendHeader(String charge, StringBuffer sb) {
		// Nothing is appended when the charge is null or empty, or when there is no buffer.
		if (charge != null && !charge.isEmpty()) {
			if (sb != null) {
				sb.append("\n").append(strings[1])
					.append(charge).append("\n");
			}
		}
	}
	
	private void saveRois(Roi[] rois, String filePath, String fileName, StringBuffer sb) {
		//append rois
		sb.append("\n");
		for (Roi roi : rois) {
			// Each ROI becomes one line of the prefix and x;y;width;height. For example, a ROI at
			// (188,102) of 15×5 gives the prefix followed by 188;102;15;5.
			sb.append(strings[3]).append(roi.getBounds().x).append(';')
				.append(roi.getBounds().y).append(';')
				.append(roi.getBounds().width).append(';')
				.append(roi.getBounds().height).append("\n");
		}
		//show save dialog
		FileDialog dialog = new FileDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), SWT.SAVE);
		dialog.setFilterExtensions(new String[] {strings[2]});
		dialog.setFilterNames(new String[] {strings[4]});
		dialog.setFilterPath(filePath);
		dialog.setFileName(fileName);
		// Returns null when the user cancels, and nothing is written in that case.
		String path = dialog.open();
		if (path != null && !path.isEmpty()) {
			try (BufferedWriter wr = new BufferedWriter(new FileWriter(path))) {
				// Writes the whole buffer, which is the original file text plus everything
				// appended to it.
				wr.write(sb.toString());
				wr.flush();
			} catch (IOException e) {
				e.printStackTrace();
				// The error dialog uses the Next button's text as its title and the exception
				// message as its body.
				MessageDialog.openError(PlatformUI.getWorkbench().getDisplay().getActiveShell(), Messages.CalibrationProcessFirstLabImagerTr_8, e.getMessage());
			}
		}
	}
}
