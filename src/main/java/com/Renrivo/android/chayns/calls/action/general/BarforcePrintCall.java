/*
 * Submits a print job to the app and reports its result to the page's callback. The job can carry
 * HTML content, an image, or both, plus width, quality, a timeout and a flag to check printer
 * status after printing. The result returns a state, a status and an error with a type, a code and
 * exception text. A missing job stops the call before the interface is touched.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

public class BarforcePrintCall extends BaseChaynsCall {
    @JSONRequired
    private BarforcePrintJob printJob;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        // Returning early keeps a missing job from reaching addPrintJob; the callback name is not
        // checked.
        if (printJob == null) {
            return;
        }

        All appCallInterface = _requestHandler.getCallInterface();

        appCallInterface.addPrintJob(printJob, new Callback<PrintJobResult>() {

            @Override
            public void callback(PrintJobResult _result) {
                injectJavascript(_requestHandler, callback, _result);
            }
        });
    }

    /**
     * Exposes getters only. As a non-static inner class, each instance is tied to an enclosing
     * BarforcePrintCall object.
     */
    public class BarforcePrintJob {
        @JSONOptionalRequired
        private HTMLPrint html;
        @JSONOptionalRequired
        private ImagePrint image;
        @JSONOptionalRequired
        private Integer printWidth;
        @JSONOptionalRequired
        private Integer quality;
        /**
         * This is the only field of the job without a validation mark.
         */
        private Boolean checkPrinterStatusAfterPrint;
        @JSONOptionalRequired
        private Integer executionTimeoutMs;

        public HTMLPrint getHtml() {
            return html;
        }

        public ImagePrint getImage() {
            return image;
        }

        public Integer getPrintWidth() {
            return printWidth;
        }

        public Boolean getCheckPrinterStatusAfterPrint() {
            return checkPrinterStatusAfterPrint;
        }

        public Integer getExecutionTimeoutMs() {
            return executionTimeoutMs;
        }

        public Integer getQuality() {
            return quality;
        }
    }

    /**
     * HTML to print, with a render width, a bottom margin in pixels and a timeout in milliseconds
     * for building the bitmap.
     */
    public class HTMLPrint {
        private String text;
        private Integer width;
        private Integer marginBottomPx;
        private Integer createBitmapTimeoutMs;

        public String getText() {
            return text;
        }

        public Integer getMarginBottomPx() {
            return marginBottomPx;
        }

        public Integer getCreateBitmapTimeoutMs() {
            return createBitmapTimeoutMs;
        }

        public Integer getWidth() {
            return width;
        }
    }

    /**
     * Image to print, given as a base64 string, with the width to use for the bitmap.
     */
    public class ImagePrint {
        private String base64;
        private Integer bitmapWidth;

        public String getBase64() {
            return base64;
        }

        public Integer getBitmapWidth() {
            return bitmapWidth;
        }
    }

    /**
     * Result passed to the callback. Its PrintJobError is a separate type from the one in
     * BarforcePrintStatusCall, even though the fields match.
     */
    public static class PrintJobResult {
        private Integer state;
        private Integer status;
        private PrintJobError error;

        public PrintJobResult(Integer _state, Integer _status, PrintJobError _error) {
            state = _state;
            status = _status;
            error = _error;
        }

        public static class PrintJobError {
            private Integer errorType;
            private Integer errorCode;
            private String exception;

            public PrintJobError(Integer _errorType, Integer _errorCode, String _exception) {
                errorType = _errorType;
                errorCode = _errorCode;
                exception = _exception;
            }
        }
    }
}
