function log(text) { document.getElementById('log').textContent += text + '\n'; }
function qrScanCallback(text) { log('scanned ' + text); }
function shareSuccess(data) { log('shared ' + data); }
function WeChatLogin(code, path) { log('wechat login ' + code + ' ' + path); }
function WeChatBind(code, path) { log('wechat bind ' + code + ' ' + path); }
function QQLogin(token, openId, path) { log('qq login ' + openId + ' ' + path); }
function QQBind(token, openId, path) { log('qq bind ' + openId + ' ' + path); }
function showBriveVelShareApp(appid, userdata, shared) { log('share app ' + appid + ' ' + userdata); }
