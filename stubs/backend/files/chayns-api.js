window.chaynsOffline = true;
