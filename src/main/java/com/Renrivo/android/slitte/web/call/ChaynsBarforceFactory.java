package com.Renrivo.android.slitte.web.call;

import android.graphics.Rect;

import com.Renrivo.android.chayns.calls.action.general.BarforcePrintCall;
import com.Renrivo.android.chayns.calls.action.general.BarforcePrintStatusCall;
import com.Renrivo.android.chayns.calls.action.general.BarforceSetDisplayCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BarforceFactory;
import com.Renrivo.android.slitte.web.IChaynsWebView;

import java.util.HashMap;
import java.util.Map;

import standin.barforce.BarforceDevice;

/**
 * Prints bons on the Barforce printer and sets its customer display for the page
 */
public class ChaynsBarforceFactory implements BarforceFactory {

	/**
	 * Job state sent to the page; the printer status is passed separately.
	 */
	private static final int STATE_PRINTED = 0;
	private static final int STATE_FAILED = -1;

	private final IChaynsWebView webView;

	public ChaynsBarforceFactory(IChaynsWebView webView) {
		this.webView = webView;
	}

	@Override
	public void addPrintJob(BarforcePrintCall.BarforcePrintJob printJob, Callback<BarforcePrintCall.PrintJobResult> callback) {
		String content = null;
		// HTML wins over an image when a job carries both.
		if (printJob != null && printJob.getHtml() != null) {
			content = printJob.getHtml().getText();
		} else if (printJob != null && printJob.getImage() != null) {
			content = printJob.getImage().getBase64();
		}
		// A null job, or one without HTML or image, fails without printing but still reports the
		// current printer status.
		if (content == null) {
			callback.callback(new BarforcePrintCall.PrintJobResult(STATE_FAILED, BarforceDevice.getInstance().getPrinterStatus(),
					new BarforcePrintCall.PrintJobResult.PrintJobError(0, -1, "html or image is required")));
			return;
		}
		int status = BarforceDevice.getInstance().print(content);
		// The job counts as printed whatever print returns; that status is passed on for the page
		// to judge.
		callback.callback(new BarforcePrintCall.PrintJobResult(STATE_PRINTED, status, null));
	}

	@Override
	public void getPrintStatus(Callback<BarforcePrintStatusCall.PrintStatusResult> callback) {
		callback.callback(new BarforcePrintStatusCall.PrintStatusResult(BarforceDevice.getInstance().getPrinterStatus(), null));
	}

	@Override
	public void applyDisplay(Integer storageIndex, String html, boolean useJsCall, String base64Image, Rect clipping, String color, int brightness, Callback<BarforceSetDisplayCall.Result> callback) {
		// Priority is HTML, then base64 image, then color; content is null only when all three
		// are.
		String content = html != null ? html : base64Image != null ? base64Image : color;
		if (BarforceDevice.getInstance().show(storageIndex, content, brightness)) {
			callback.callback(new BarforceSetDisplayCall.Result(0, "applied"));
		} else {
			// Any false from show is reported as an empty storage slot.
			callback.callback(new BarforceSetDisplayCall.Result(-1, null, new BarforceSetDisplayCall.Result.SetDisplayError("storage index " + storageIndex + " is empty", -2)));
		}
	}

	@Override
	public void setDisplayStorage(int storageIndex, String identifier, String html, boolean useJsCall, String base64Image, boolean applyToDisplay, Rect clipping, int brightness, Callback<BarforceSetDisplayCall.Result> callback) {
		BarforceDevice.getInstance().store(storageIndex, identifier, html != null ? html : base64Image);
		if (applyToDisplay) {
			// Passes no content, only the slot and the brightness.
			BarforceDevice.getInstance().show(storageIndex, null, brightness);
		}
		// Reported as stored whatever show returned.
		callback.callback(new BarforceSetDisplayCall.Result(0, "stored"));
	}

	@Override
	public void getDisplayStorageInfo(Callback<Map<String, Object>> callback) {
		// Slot numbers become string keys, e.g. slot 2 becomes "2".
		Map<String, Object> info = new HashMap<>();
		for (Map.Entry<Integer, String> slot : BarforceDevice.getInstance().getStorage().entrySet()) {
			info.put(String.valueOf(slot.getKey()), slot.getValue());
		}
		callback.callback(info);
	}
}
