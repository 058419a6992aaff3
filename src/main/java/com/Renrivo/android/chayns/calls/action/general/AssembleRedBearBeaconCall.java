/*
 * Starts the app's beacon assembly flow with the requested options and forwards to the page's
 * callback every result the interface passes back. A result carries the beacon's ids, MAC, name,
 * serial number, connection state, a numeric progress type and, on failure, an exception with a
 * type and a message. The progress type is stored as a plain Integer, and the nested enum supplies
 * its codes.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

public class AssembleRedBearBeaconCall extends BaseChaynsCall {
    private boolean setMajorMinorId;
    private String mac;
    private String serialNumber;
    private boolean startSingleSearch;
    private String callingCode;
    @JSONRequired
    private String callback;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        //noinspection unchecked
        (_requestHandler.getCallInterface()).assembleRedBearBeacon(new Callback<AssembleRedBearBeaconResult>() {
            @Override
            public void callback(AssembleRedBearBeaconResult _data) {
                injectJavascript(_requestHandler, callback, _data);
            }
        }, setMajorMinorId, mac, serialNumber, startSingleSearch, callingCode);
    }

    /**
     * Has both a no-argument constructor and setters, so an instance can be created empty and
     * filled in field by field.
     */
    public static class AssembleRedBearBeaconResult {
        private Integer majorId;
        private Integer minorId;
        private String mac;
        private String name;
        private String serialNumber;
        private Boolean bleConnected;
        /**
         * Holds a ProgressType value code, not an ordinal. The codes run from 0 to 8 and then jump
         * to 100, so getValue must be used to convert an enum constant into this field.
         */
        private Integer progressType;
        private BeaconException beaconException;

        public enum ProgressType {
            /**
             * Codes follow declaration order, from 0 for ERROR to 8 for UUID_ID_SET.
             * COMMAND_EXECUTED breaks the sequence at 100, so for it ordinal() gives 9 while
             * getValue() gives 100. The doubled semicolon ends the constant list with an empty
             * declaration.
             */
            ERROR(0), SEARCHING(1), FOUND(2), CONNECTING(3), CONNECTED(4), CREATED_ON_DB(5), MAJOR_ID_SET(6), MINOR_ID_SET(7), UUID_ID_SET(8), COMMAND_EXECUTED(100);;

            private int value;

            ProgressType(int _value) {
                value = _value;
            }

            public int getValue() {
                return value;
            }
        }

        public AssembleRedBearBeaconResult() {

        }

        public AssembleRedBearBeaconResult(Integer _majorId, Integer _minorId, String _mac, String _name,  String _serialNumber, Boolean _bleConnected, Integer _progressType, BeaconException _beaconException) {
            majorId = _majorId;
            minorId = _minorId;
            mac = _mac;
            name = _name;
            serialNumber = _serialNumber;
            bleConnected = _bleConnected;
            progressType = _progressType;
            beaconException = _beaconException;
        }

        public Integer getMajorId() {
            return majorId;
        }

        public void setMajorId(Integer _majorId) {
            majorId = _majorId;
        }

        public Integer getMinorId() {
            return minorId;
        }

        public void setMinorId(Integer _minorId) {
            minorId = _minorId;
        }

        public String getMac() {
            return mac;
        }

        public void setMac(String _mac) {
            mac = _mac;
        }

        public String getSerialNumber() {
            return serialNumber;
        }

        public void setSerialNumber(String _serialNumber) {
            serialNumber = _serialNumber;
        }

        public Boolean getBleConnected() {
            return bleConnected;
        }

        public void setBleConnected(Boolean _bleConnected) {
            bleConnected = _bleConnected;
        }

        public Integer getProgressType() {
            return progressType;
        }

        public void setProgressType(Integer _progressType) {
            progressType = _progressType;
        }

        public BeaconException getBeaconException() {
            return beaconException;
        }

        public void setBeaconException(BeaconException _beaconException) {
            beaconException = _beaconException;
        }

        public String getName() {
            return name;
        }

        public void setName(String _name) {
            name = _name;
        }

        /**
         * Error detail attached when a step fails: a numeric type and a free-text message, both
         * fixed at construction.
         */
        public static class BeaconException {
            private Integer type;
            private String message;

            public BeaconException(Integer _type, String _message) {
                type = _type;
                message = _message;
            }

            public Integer getType() {
                return type;
            }

            public String getMessage() {
                return message;
            }
        }
    }
}
