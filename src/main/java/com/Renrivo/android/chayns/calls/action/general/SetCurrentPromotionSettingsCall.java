/*
 * Holds the promotion settings sent by the page: background color, optional animation, promotion
 * items and a force-download flag. It hands them to the call interface in one
 * setCurrentPromotionSettings call, which reports back through a Callback<PromotionRetValue>. Each
 * reported value is forwarded to the page's callback with injectJavascript. The nested classes
 * model the request items and the status and error payloads, and the enums give numeric codes for
 * their Integer fields.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONOptionalRequired;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class SetCurrentPromotionSettingsCall extends BaseChaynsCall
{
    /**
     * Status payload returned to the page, and its shape depends on the constructor used. The two
     * error constructors set status to DOWNLOAD_FAILED (-1) and attach a PromotionError. The
     * id-and-status constructor leaves error null.
     */
    public static class PromotionRetValue
    {
        /**
         * -1 = DOWNLOAD_FAILED; 1 = DOWNLOAD_SUCCESSFUL;
         */
        private Integer status;
        /**
         * Promotion ID
         */
        private String id;
        private PromotionError error;

        public PromotionRetValue(String sFailedImageUrl, String sDescription)
        {
            this.id = null;
            this.status = DOWNLOAD_TYPE.DOWNLOAD_FAILED.getValue();
            this.error = new PromotionError(sFailedImageUrl, sDescription);
        }

        /**
         * Failure for a known promotion: status is -1, id holds sPromotionID, and the error gets
         * the url, the same id and iErrorType, for instance an ERROR_TYPE value such as
         * IMAGE_FAILED (2).
         */
        public PromotionRetValue(String sFailedImageUrl, String sErrorDescription, String sPromotionID,
                Integer iErrorType)
        {
            this.id = null;
            this.status = DOWNLOAD_TYPE.DOWNLOAD_FAILED.getValue();
            this.id = sPromotionID;
            this.error = new PromotionError(sFailedImageUrl, sErrorDescription, sPromotionID, iErrorType);
        }

        /**
         * Takes the status as given; e.g. new PromotionRetValue(id,
         * DOWNLOAD_TYPE.DOWNLOADS_FINISHED.getValue()) yields status 3 with no error object.
         */
        public PromotionRetValue(String sPromotionID, Integer iStatus)
        {
            this.id = sPromotionID;
            this.status = iStatus;
        }
    }

    /**
     * Error details nested in a PromotionRetValue. Fields the chosen constructor does not set stay
     * null; e.g. the two-argument form leaves id and type null.
     */
    public static class PromotionError
    {
        private String url;
        private String id;
        private String description;
        private Integer type;

        public PromotionError(String sFailedImageUrl, String sDescription)
        {
            this.description = null;
            this.url = sFailedImageUrl;
        }

        public PromotionError(String sFailedImageUrl, String sDescription, String sPromotionID, Integer iErrorType)
        {
            this.description = null;
            this.url = sFailedImageUrl;
            this.id = sPromotionID;
            this.type = iErrorType;
        }
    }

    /**
     * Animation options from the request. Both fields are boxed, so they stay null rather than 0
     * unless filled in when the call is built.
     */
    public static class PromotionAnimation
    {
        private Integer type;
        private Integer duration;

        public Integer getDuration()
        {
            return this.duration;
        }

        public Integer getType()
        {
            return this.type;
        }
    }

    /**
     * One promotion entry from the request, exposed only through getters. Its raw type code is
     * turned into a PROMOTION_TYPE by getTypeEnum.
     */
    public static class PromotionItem
    {
        private String id;
        private String title;
        private String description;
        private String videoUrl;
        private String imageUrl;
        private String linkUrl;
        private String siteId;
        private Integer type;

        public String getId()
        {
            return this.id;
        }

        public String getTitle()
        {
            return this.title;
        }

        public String getDescription()
        {
            return this.description;
        }

        public String getVideoUrl()
        {
            return this.videoUrl;
        }

        public String getImageUrl()
        {
            return this.imageUrl;
        }

        public Integer getType()
        {
            return this.type;
        }

        /**
         * Each comparison unboxes the Integer, so the null check must come first. For example,
         * type 2 gives IMAGE, while null, 0 or an unknown code like 9 gives UNDEFINED.
         */
        public PROMOTION_TYPE getTypeEnum()
        {
            if (this.getType() == null)
                return PROMOTION_TYPE.UNDEFINED;
            else if (this.getType() == PROMOTION_TYPE.VIDEO.getValue())
                return PROMOTION_TYPE.VIDEO;
            else if (this.getType() == PROMOTION_TYPE.IMAGE.getValue())
                return PROMOTION_TYPE.IMAGE;
            else if (this.getType() == PROMOTION_TYPE.TEXT.getValue())
                return PROMOTION_TYPE.TEXT;
            else
                return PROMOTION_TYPE.UNDEFINED;
        }

        public String getLinkUrl()
        {
            return linkUrl;
        }

        public String getSiteId()
        {
            return siteId;
        }
    }

    public enum PROMOTION_TYPE
    {
        UNDEFINED(0),
        TEXT(1),
        IMAGE(2),
        VIDEO(3);

        private int value;

        PROMOTION_TYPE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public enum ANIMATION_TYPE
    {
        UNDEFINED(0),
        FADEINOUT(1);

        private int value;

        ANIMATION_TYPE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * -1 = DOWNLOAD_FAILED;
     * 1 = DOWNLOAD_SUCCESSFUL;
     * 2 = DOWNLOAD_ALREADY_DOWNLOADED;
     * 3 = DOWNLOADS_FINISHED;
     * 4 = DOWNLOAD_IMAGE_SUCCESSFUL;
     * 5 = DOWNLOAD_VIDEO_SUCCESSFUL;
     */
    public enum DOWNLOAD_TYPE
    {
        DOWNLOAD_FAILED(-1),
        DOWNLOAD_SUCCESSFUL(1),
        DOWNLOAD_ALREADY_DOWNLOADED(2),
        DOWNLOADS_FINISHED(3),
        DOWNLOAD_IMAGE_SUCCESSFUL(4),
        DOWNLOAD_VIDEO_SUCCESSFUL(5);

        private int value;

        DOWNLOAD_TYPE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public enum ERROR_TYPE
    {
        /**
         * in case of customUrl or any other error got during parsing of vars from the USER'S settings
         */
        CONFIG_ERROR(1),
        /**
         * image load error
         */
        IMAGE_FAILED(2),
        /**
         * video load error
         */
        VIDEO_FAILED(3),
        /**
         * any other errors
         */
        UNEXPECTED(4);

        private int value;

        ERROR_TYPE(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Required request values, passed to the interface as they are; forceDownload is boxed and
     * goes on as a Boolean object.
     */
    @JSONRequired
    private String backgroundColor;
    @JSONRequired
    private Boolean forceDownload;
    /**
     * The callback name is not checked here; each reported value goes to injectJavascript with
     * whatever name was given.
     */
    @JSONOptionalRequired
    private String callback;
    @JSONOptionalRequired
    private PromotionAnimation animation;
    /**
     * Public, unlike the other fields; the list reference itself is handed to
     * setCurrentPromotionSettings.
     */
    @JSONOptionalRequired
    public ArrayList<PromotionItem> promotions;

    @Override
    public void call(final BaseCallsInterface baseCallsInterface)
    {
        // The argument order is color, animation, promotions, forceDownload, callback, which
        // differs from the field declaration order.
        baseCallsInterface.getCallInterface()
            .setCurrentPromotionSettings(
                this.backgroundColor,
                this.animation,
                this.promotions,
                this.forceDownload,
                new Callback<PromotionRetValue>()
                {
                    @Override
                    public void callback(PromotionRetValue data)
                    {
                        // Every value the interface reports, success or failure, is forwarded
                        // unchanged to the page.
                        injectJavascript(baseCallsInterface, callback, data);
                    }
                }
            );
    }
}
