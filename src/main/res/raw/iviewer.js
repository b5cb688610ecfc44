/*
 * CF: the script page's half of the viewer's script engine, written for this viewer from what its native side
 * sends and answers. The page waits for the engine (/sig/<guiKey>), keeps the /rpc websocket open, runs each text
 * that native sends on it (callback answers, watched events, the scripts native runs) and sends the scripts'
 * calls as {cmd, args, callback}, each callback function kept under a global name that native calls it by.
 */
var CF = {
    systems: {},
    currentPage: null,
    currentOrientation: null,
    socket: null,
    pending: [],
    callbacks: {},
    lastCallback: 0,

    // The engine answers on the port that the page's URL hands in (a page loaded from a file), else on the
    // page's own server, which gives the GUI's scripts under /scripts/
    start: function (guiKey) {
        var port = /[?&]port=(\d+)/.exec(location.search);
        CF.host = port ? "127.0.0.1:" + port[1] : location.host;
        if (location.protocol != "file:") {
            document.write('<base href="/scripts/">');
        }
        CF.signal(guiKey);
    },

    // 200: the engine is ready; 410: the GUI has been closed; else ask again
    signal: function (guiKey) {
        fetch("http://" + CF.host + "/sig/" + encodeURIComponent(guiKey)).then(function (response) {
            if (response.status == 200) {
                CF.connect();
            } else if (response.status != 410) {
                setTimeout(CF.signal, 1000, guiKey);
            }
        }, function () {
            setTimeout(CF.signal, 1000, guiKey);
        });
    },

    connect: function () {
        var socket = new WebSocket("ws://" + CF.host + "/rpc");
        socket.onopen = function () {
            CF.socket = socket;
            while (CF.pending.length) {
                socket.send(CF.pending.shift());
            }
            CF.keepAlive = setInterval(function () {
                socket.send("*");
            }, 5000);
        };
        socket.onmessage = function (event) {
            if (typeof event.data == "string") {
                (0, eval)(event.data);
            }
        };
        socket.onclose = function () {
            clearInterval(CF.keepAlive);
            CF.socket = null;
        };
    },

    send: function (cmd, args, callback) {
        var message = {cmd: cmd, args: args};
        if (typeof callback == "function") {
            message.callback = CF.callbackName(callback);
        }
        message = JSON.stringify(message);
        if (CF.socket) {
            CF.socket.send(message);
        } else {
            CF.pending.push(message);
        }
    },

    // The global name that native calls the function by (one name a function)
    callbackName: function (callback) {
        for (var name in CF.callbacks) {
            if (CF.callbacks[name] === callback) {
                return name;
            }
        }
        name = "CFcallback" + (++CF.lastCallback);
        CF.callbacks[name] = window[name] = callback;
        return name;
    },

    setJoin: function (join, value) {
        CF.send("setJoin", [join, value]);
    },

    getJoin: function (join, callback) {
        CF.send("getJoin", [join], callback);
    },

    // CF.watch(event, [target,] callback): target is a join, a list of them or nothing (every target)
    watch: function (event, target, callback) {
        if (typeof target == "function") {
            callback = target;
            target = null;
        }
        CF.send("watch", [event, target], callback);
    },

    unwatch: function (event, target, callback) {
        if (typeof target == "function") {
            callback = target;
            target = null;
        }
        CF.send("unwatch", [event, target], callback);
    },

    log: function () {
        console.log.apply(console, arguments);
    }
};

["PageFlipEvent", "OrientationChangeEvent", "JoinChangeEvent", "PreloadingCompleteEvent", "ObjectPressedEvent",
    "ObjectDraggedEvent", "ObjectReleasedEvent", "InputFieldEditedEvent", "KeyboardUpEvent", "KeyboardDownEvent",
    "ListWillStartScrollingEvent", "ListDidScrollEvent", "ListDidEndScrollingEvent", "GUISuspendedEvent",
    "GUIResumedEvent", "ApplicationCallbackEvent", "PushNotificationEvent", "NetworkStatusChangeEvent",
    "ConnectionStatusChangeEvent", "FeedbackMatchedEvent", "MovieInfoReceived", "MoviePlaybackStateChanged",
    "MovieLoadStateChanged", "DevicePropertyChangedEvent", "BeaconDetectionEvent"].forEach(function (name) {
    CF[name] = name;
});
