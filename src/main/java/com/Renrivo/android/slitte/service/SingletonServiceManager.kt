package com.Renrivo.android.slitte.service

/**
 * In-memory running flags, one per service. They are not persisted, so every flag reads false
 * again after the process restarts.
 */
object SingletonServiceManager {
    // all modules, that have a service, need to check their service state with these flags
    var audioStreamService = false
    var chaynsFirebaseMessagingService = false
    var iWeechAutoUnlockService = false
    var pushProcessorService = false
    var appStartAudioService = false
    var locationTrackingService = false
    var slitteDataService = false
    var nfcRecognitionCheckService = false
    var qrCodeUpdateService = false
    var detectBeaconService = false
    var resourceService = false
    var bleServerService = false
    var autostartBleServerService = false
    var screenRecordService = false
}
