/*
 * Interprets reply bytes from the lock, decoded with the platform default charset, into
 * NELReceiveBean results. Each handler first asks ViansLockDecryption.getErrorCodeByResultStr for
 * an error result and returns it if there is one. Only after that does it look for a success
 * marker substring, which yields a bean with code 251; if neither is found it returns null.
 * Open-door and pairing replies also resolve an NELKeyBean and use code 11 when that fails, while
 * card-list replies are split into ViansRfidCard entries. Most specific handlers delegate to
 * handleResponseData with their own marker.
 */
package com.renrivo.labs.vianslock.VendorProtocol;

import com.renrivo.labs.vianslock.VendorProtocol.Cryptography.ViansLockDecryption;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELKeyBean;
import com.renrivo.labs.vianslock.VendorProtocol.Models.NELReceiveBean;
import com.renrivo.labs.vianslock.VendorProtocol.Models.ViansRfidCard;

import java.util.ArrayList;
import java.util.List;

public class ViansLockDataParser {

    /**
     * Checks errors before success. A reply containing "PSUCC" is resolved with phoneName, giving
     * 251 with the key bean, or 11 when resolution returns null. No empty-input check comes before
     * the error lookup here.
     */
    public static NELReceiveBean handleOpenDoorData(byte[] bytes, String phoneName) {

        String strData = new String(bytes);
        NELReceiveBean errorReceiveBean = ViansLockDecryption.getErrorCodeByResultStr(strData);
        if (errorReceiveBean != null) {
            return errorReceiveBean;
        } else {
            if (strData.contains("PSUCC")) {
                NELKeyBean keyBean = ViansLockDecryption.resolveOpenDoorOrPierData(strData, false, phoneName);

                NELReceiveBean receiveBean = new NELReceiveBean();
                if (keyBean != null) {
                    receiveBean.setErrorCode(251);
                    receiveBean.setErrorMessage("OpenDoorSuccess");
                    receiveBean.setKeyBean(keyBean);
                } else {
                    receiveBean.setErrorCode(11);
                    receiveBean.setErrorMessage("OpenDoorSuccessResolveError");
                }
                return receiveBean;
            }
        }
        return null;
    }


    public static NELReceiveBean handlePierData(byte[] bytes, boolean isUserLock1_or_master2) {
        String reText = new String(bytes);
        if (reText.length() == 0) {
            return null;
        }
        // The markers are read before the error lookup but used only after it, so an error result
        // still wins even when a marker is present.
        boolean isMasterPierCheckCodeSuccess = reText.contains("MSUCC");
        boolean isUserPierCheckCodeSuccess = reText.contains("USUCC");


        NELReceiveBean receiveBean = ViansLockDecryption.getErrorCodeByResultStr(reText);
        if (receiveBean != null) {
            return receiveBean;
        }
        if (isMasterPierCheckCodeSuccess || isUserPierCheckCodeSuccess) {
            // When true, the reply is resolved into a key bean with the pairing flag set and no
            // phone name. When false, a bare 251 result with no message or key bean is returned.
            if (isUserLock1_or_master2) {
                NELKeyBean keyBean = ViansLockDecryption.resolveOpenDoorOrPierData(reText, true, null);

                NELReceiveBean receiveBean2 = new NELReceiveBean();

                if (keyBean != null) {
                    receiveBean2.setErrorCode(251);
                    receiveBean2.setErrorMessage("errorMessage_Success");
                    receiveBean2.setKeyBean(keyBean);
                } else {
                    receiveBean2.setErrorCode(11);
                    receiveBean2.setErrorMessage("errorMessage_PiarErrorResolveError");
                }
                return receiveBean2;

            } else {
                NELReceiveBean receiveBean2 = new NELReceiveBean();
                receiveBean2.setErrorCode(251);
                return receiveBean2;
            }
        } else {
            return null;
        }
    }

    public static NELReceiveBean handleGetCardListData(byte[] bytes) {
        String reText = new String(bytes);
        NELReceiveBean receiveBean = ViansLockDecryption.getErrorCodeByResultStr(reText);
        if (receiveBean != null) {
            return receiveBean;
        } else {
            // "SUCC" also matches inside longer markers such as "PSUCC", so any reply containing
            // it counts as success.
            if (reText.contains("SUCC")) {
                NELReceiveBean receiveBean2 = new NELReceiveBean();
                receiveBean2.setErrorCode(251);
                receiveBean2.setErrorMessage("errorMessage_Success");

                List<ViansRfidCard> rfidCardList = handleGetCardPairListData(reText);
                receiveBean2.setViansRfidCardList(rfidCardList);
                return receiveBean2;
            }
        }
        return null;
    }

    private static List<ViansRfidCard> handleGetCardPairListData(String reMessage) {
        // String.split drops trailing empty strings, so a reply made only of ":::" separators
        // gives an empty array and therefore an empty list.
        String[] messageArray = reMessage.split(":::");
        List<ViansRfidCard> cardList = new ArrayList<>();

        if (messageArray.length <= 0) {
            return cardList;
        }

        for (int i = 0; i < messageArray.length; i++) {
            String rfChipStr = messageArray[i];
            // Fields come from fixed offsets. For a 36-character segment, the 32 characters before
            // "####" give the default id at 18–19, the index at 20–21 and the name at 22–31, and
            // the UID comes from characters 8–23 of the segment.
            if (isCardItem(rfChipStr) && rfChipStr.length() >= 32 && rfChipStr.endsWith("####")) {
                String cardMessage = rfChipStr.substring(0, rfChipStr.length() - 4);
                if (cardMessage.length() > 15) {
                    String defaultIdString = cardMessage.substring(cardMessage.length() - 14,
                            cardMessage.length() - 12);
                    String cardIndexString = cardMessage.substring(cardMessage.length() - 12,
                            cardMessage.length() - 10);
                    String cardNameString = cardMessage.substring(cardMessage.length() - 10,
                            Math.min((cardMessage.length() - 10) + 10, cardMessage.length()));
                    String cardUidString = rfChipStr.substring(8, 24);
                    cardList.add(new ViansRfidCard(cardIndexString, cardUidString,
                            cardNameString.replace("#", ""), defaultIdString));
                }
            }
        }
        return cardList;
    }

    /**
     * At least 24 characters must remain after the "####" tail is removed, so that both slices are
     * in range. The two characters 22 to 20 from the end must contain some character other than
     * '0', and so must everything before the last 24. For example, an all-zero prefix makes the
     * result false.
     */
    private static boolean isCardItem(String message) {
        if (!message.endsWith("####")) {
            return false;
        }
        message = message.substring(0, message.length() - 4);
        if (message.length() <= 23) {
            return false;
        }
        String defaultIdString = message.substring(message.length() - 22, message.length() - 20).replace("0", "");
        String cardUidString = message.substring(0, message.length() - 24).replace("0", "");

        return defaultIdString.length() > 0 && cardUidString.length() > 0;
    }

    public static NELReceiveBean handleGetReSetoData(byte[] bytes) {
        return handleResponseData(bytes, "SUCC");
    }

    /**
     * This handler needs the full "0NFCPAIRSUCC" text rather than the bare "SUCC" that several
     * other handlers accept.
     */
    public static NELReceiveBean handleStartCardPairData(byte[] bytes) {
        return handleResponseData(bytes, "0NFCPAIRSUCC");
    }

    public static NELReceiveBean handleRemoveAllCardsResponse(byte[] bytes) {
        return handleResponseData(bytes, "SUCC");
    }

    public static NELReceiveBean handleUpdateByGetPairedCardListResponse(byte[] bytes) {
        return handleGetCardListData(bytes);
    }

    public static NELReceiveBean handleUpdateCardNameResponse(byte[] bytes) {
        return handleResponseData(bytes, "NFCSETSUCC");
    }

    public static NELReceiveBean handleRemoveSingleCardResponse(byte[] bytes) {
        return handleResponseData(bytes, "SUCC");
    }

    /**
     * "SUCCO" is stricter than the plain "SUCC" marker, because the "O" must directly follow.
     */
    public static NELReceiveBean handleGetOpenLogResponse(byte[] bytes) {
        return handleResponseData(bytes,  "SUCCO");
    }

    /**
     * Empty input returns null before the error lookup. On success, the bean carries only code 251
     * and no message, unlike handleGetCardListData.
     */
    public static NELReceiveBean handleResponseData(byte[] data, String successFlag) {
        String reText = new String(data);
        if (reText.length() == 0) {
            return null;
        }

        NELReceiveBean receiveBean = ViansLockDecryption.getErrorCodeByResultStr(reText);
        if (receiveBean != null) {
            return receiveBean;
        } else {
            if (reText.contains(successFlag)) {
                NELReceiveBean receiveBean2 = new NELReceiveBean();
                receiveBean2.setErrorCode(251);
                return receiveBean2;
            }
        }
        return null;
    }
}
