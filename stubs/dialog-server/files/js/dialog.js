// the app hands a dialog over with window.dialog.receiveAppCall({callType, message, buttons: [{text, buttonType}]});
// the tapped button goes back through the chayns call CLOSE_DIALOG_WEBVIEW (185) as {dialogResult: {buttonType}}
window.dialog = {
    receiveAppCall: function (call) {
        document.getElementById('message').textContent = call.message || '';
        var buttons = document.getElementById('buttons');
        buttons.innerHTML = '';
        (call.buttons || []).forEach(function (button) {
            var b = document.createElement('button');
            b.textContent = button.text;
            b.onclick = function () {
                window.chaynsApp.jsonCall(JSON.stringify({action: 185, value: {dialogResult: {buttonType: button.buttonType}}}));
            };
            buttons.appendChild(b);
        });
    },
    receiveApiCall: function () {}
};
