/*
 * Keeps a lock's last known state, built from advertising scans and from responses to lock
 * actions. The caller resets the response properties and then feeds BLE fragments through
 * updateResponseStream until a full response is assembled. It then passes that response to
 * updateByDeviceAction, which picks a vendor parser by action type. Every parser's result goes
 * through updateByNELReceiveBean, which either records success and fills device fields or records
 * the vendor error.
 */
package com.renrivo.labs.vianslock.ViansLockState;

import android.bluetooth.le.ScanRecord;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.BleReadCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandBundle;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil;
import com.renrivo.labs.vianslock.VendorProtocol.Cryptography.ViansLockDecryption;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELKeyBean;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELReceiveBean;
import com.renrivo.labs.vianslock.VendorProtocol.Models.ViansRfidCard;
import com.renrivo.labs.vianslock.VendorProtocol.ViansLockDataParser;
import com.renrivo.labs.vianslock.ViansLockCmd.Enum.ViansLockActionType;
import com.renrivo.labs.vianslock.ViansLockUtil;

import java.util.ArrayList;
import java.util.List;

public class ViansLockData extends DeviceData {

    private static final String TAG = BaseUtil.createTag(ViansLockData.class);
    /**
     * Accumulates response fragments across notifications. It is transient, so serialization skips
     * it.
     */
    private transient List<Byte> tempResponseStream = new ArrayList<>();

    /**
     * Tri-state flag: null until a response bean is applied, then true or false. It is reset to
     * null by resetResponseProperties.
     */
    private transient Boolean operationSuccessful = null;
    private Boolean lockState;
    private String chipId;
    private Integer batVal;
    private String key;
    private Integer vendorErrorCode;
    private String vendorErrorMessage;
    private Boolean pairingMode;
    private Integer authorizationTimes;
    private List<RfidCard> cardList;

    /**
     * State never changes through read commands here. It changes only through scan records and
     * updateByDeviceAction.
     */
    @Override
    public boolean update(BleReadCommand readCommand) throws DeviceException {
        return false;
    }

    /**
     * The guard checks the parsed ScanRecord, but parsing uses the raw bytes. When either is
     * unusable, pairingMode keeps its previous value.
     */
    @Override
    public void updateByScanRecord(byte[] scanRecordBytes, ScanRecord scanRecord, String deviceAddress) {
        if (scanRecord == null) {
            return;
        }
        ViansLockAdvertisingData advertisingData = ViansLockUtil.parseDeviceInfo(scanRecordBytes);
        if (advertisingData == null) {
            return;
        }
        pairingMode = advertisingData.isInPairingMode();
    }

    /**
     * Appends the fragment, then returns a fresh copy of everything buffered so far. Fragments of
     * 3 and then 2 bytes make the second call return 5 bytes. Without a reset between operations,
     * old bytes would prefix the new response.
     */
    public byte[] updateResponseStream(byte[] data) {
        for (byte item : data) {
            tempResponseStream.add(item);
        }
        byte[] result = new byte[tempResponseStream.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = tempResponseStream.get(i);
        }
        return result;
    }

    /**
     * Clears only the per-operation buffer and success flag. Device fields such as chipId, key and
     * cardList persist.
     */
    public void resetResponseProperties() {
        tempResponseStream.clear();
        operationSuccessful = null;
    }

    /**
     * A null or empty response returns false and leaves all state untouched. USE_PASSWORD,
     * USE_KEY, NEW_PW, NEW_KEY and unknown types have no branch and also return false.
     */
    public boolean updateByDeviceAction(DeviceAction action, byte[] response, DeviceCommandBundle bundle) {
        if (response == null || response.length <= 0) {
            return false;
        }
        if (action.getType() == ViansLockActionType.LOCK) {
            //updateByLockActionResponse handles its own logging.
            return updateByLockActionResponse(response, bundle);
        } else if (action.getType() == ViansLockActionType.CREATE_KEY) {
            return updateByCreateKeyResponse(response);
        } else if (action.getType() == ViansLockActionType.CHANGE_PW) {
            return updateByChangePassword(response);
        } else if (action.getType() == ViansLockActionType.RESET_LOCK) {
            return updateByResetLock(response);
        } else if (action.getType() == ViansLockActionType.START_CARD_PAIR) {
            return updateByStartNfcCardPair(response);
        } else if (action.getType() == ViansLockActionType.REMOVE_ALL_CARDS) {
            return updateByRemoveAllCardsResponse(response);
        } else if (action.getType() == ViansLockActionType.GET_PAIRED_CARDS) {
            return updateByGetPairedCardListResponse(response);
        } else if (action.getType() == ViansLockActionType.UPDATE_CARD_NAME) {
            return updateByUpdateCardNameResponse(response);
        } else if (action.getType() == ViansLockActionType.REMOVE_SINGLE_CARD) {
            return updateByRemoveSingleCardResponse(response);
        } else if (action.getType() == ViansLockActionType.GET_OPEN_LOG) {
            return updateByGetOpenLogResponse(response);
        }
        return false;
    }

    /**
     * The bundle must be non-null because the raw response is logged to its back-stack log as hex
     * and as text in the platform default charset.
     */
    private boolean updateByLockActionResponse(byte[] response, DeviceCommandBundle bundle) {
        NELReceiveBean nelReceiveBean = ViansLockDataParser.handleOpenDoorData(response, null);
        bundle.addToBackStackLog("lockResp",
                BaseUtil.getFirstLogParam("(hex)", BaseUtil.byteArrayToHex(response))
                        + BaseUtil.getLogParam("(string)", new String(response))
        );
        return updateByNELReceiveBean(nelReceiveBean);
    }

    private boolean updateByCreateKeyResponse(byte[] response) {
        // Create-key and change-password share one vendor parser; its boolean is true here and
        // false in updateByChangePassword.
        NELReceiveBean nelReceiveBean = ViansLockDataParser.handlePierData(response, true);
        return updateByNELReceiveBean(nelReceiveBean);
    }

    private boolean updateByChangePassword(byte[] response) {
        NELReceiveBean nelReceiveBean = ViansLockDataParser.handlePierData(response, false);
        return updateByNELReceiveBean(nelReceiveBean);
    }

    private boolean updateByResetLock(byte[] response) {
        NELReceiveBean nelReceiveBean = ViansLockDataParser.handleGetReSetoData(response);
        return updateByNELReceiveBean(nelReceiveBean);
    }

    private boolean updateByStartNfcCardPair(byte[] response) {
        NELReceiveBean nelReceiveBean = ViansLockDataParser.handleStartCardPairData(response);
        return updateByNELReceiveBean(nelReceiveBean);
    }

    private boolean updateByRemoveAllCardsResponse(byte[] response) {
        NELReceiveBean nelReceiveBean =ViansLockDataParser.handleRemoveAllCardsResponse(response);
        return updateByNELReceiveBean(nelReceiveBean);
    }

    /**
     * Only this parser is wrapped. A parse exception is logged as a warning and reported as false,
     * as if no bean was produced.
     */
    private boolean updateByGetPairedCardListResponse(byte[] response) {
        try {
            NELReceiveBean nelReceiveBean = ViansLockDataParser.handleUpdateByGetPairedCardListResponse(response);
            return updateByNELReceiveBean(nelReceiveBean);
        } catch (Exception e) {
            LogUtil.w(TAG, e, "failed to parse paired card data");
        }
        return false;
    }

    private boolean updateByUpdateCardNameResponse(byte[] response) {
        NELReceiveBean nelReceiveBean = ViansLockDataParser.handleUpdateCardNameResponse(response);
        return updateByNELReceiveBean(nelReceiveBean);
    }

    private boolean updateByRemoveSingleCardResponse(byte[] response) {
        NELReceiveBean nelReceiveBean = ViansLockDataParser.handleRemoveSingleCardResponse(response);
        return updateByNELReceiveBean(nelReceiveBean);
    }

    private boolean updateByGetOpenLogResponse(byte[] response) {
        NELReceiveBean nelReceiveBean = ViansLockDataParser.handleGetOpenLogResponse(response);
        return updateByNELReceiveBean(nelReceiveBean);
    }

    /**
     * Returns true whenever a bean exists, even on a vendor error. Success is reported through
     * operationSuccessful instead, and the code treats error code 251 as success.
     */
    private boolean updateByNELReceiveBean(NELReceiveBean bean) {
        if (bean == null) {
            return false;
        }
        LogUtil.v(TAG, "received response: " + bean.toString());
        if (bean.getErrorCode() == 251) {
            operationSuccessful = true;
            vendorErrorCode = null;
            vendorErrorMessage = null;
            // Each key-bean field overwrites stored state only when present; empowerId also needs
            // to be non-empty. Values absent from this response keep what earlier responses set.
            NELKeyBean keyBean = bean.getKeyBean();
            if (keyBean != null) {
                if (keyBean.getChipId() != null) {
                    chipId = keyBean.getChipId();
                }
                if (keyBean.getEmpowerId() != null && keyBean.getEmpowerId().length() > 0) {
                    key = keyBean.getEmpowerId();
                }
                if (keyBean.getKeyBatV() != null) {
                    // The raw battery value is converted to a percentage before storing.
                    batVal = ViansLockDecryption.parseBatValToPercentage(keyBean.getKeyBatV());
                }
                if(keyBean.getEmpowerId() != null && keyBean.getEmpowerId().length() > 0) {
                    key = keyBean.getEmpowerId();
                }
                if(keyBean.getAuthorizationTimes() != null){
                    authorizationTimes = keyBean.getAuthorizationTimes();
                }
            }
            // A present list replaces the stored cards wholesale, so an empty list clears them. A
            // null list keeps the previous cards.
            if (bean.getViansRfidCardList() != null) {
                List<ViansRfidCard> viansRfidCardList = bean.getViansRfidCardList();
                List<RfidCard> rfidCardList = new ArrayList<>();
                for (int i = 0; i < viansRfidCardList.size(); i++) {
                    RfidCard currCard = new RfidCard(viansRfidCardList.get(i));
                    rfidCardList.add(currCard);
                }
                cardList = rfidCardList;
            }
        } else {
            // On failure only the error fields change. Device fields from earlier successful
            // responses are kept.
            operationSuccessful = false;
            vendorErrorCode = bean.getErrorCode();
            vendorErrorMessage = bean.getErrorMessage();
        }

        return true;
    }

    public Boolean getOperationSuccessful() {
        return operationSuccessful;
    }

    public Boolean getLockState() {
        return lockState;
    }

    public String getChipId() {
        return chipId;
    }

    public Integer getBatVal() {
        return batVal;
    }

    public String getKey() {
        return key;
    }

    public Integer getVendorErrorCode() {
        return vendorErrorCode;
    }

    public String getVendorErrorMessage() {
        return vendorErrorMessage;
    }

    public Boolean getPairingMode() {
        return pairingMode;
    }

    public Integer getAuthorizationTimes() {
        return authorizationTimes;
    }

    public List<RfidCard> getCardList() {
        return cardList;
    }
}
