// MRAID object for HTML ads. Calls go to the Java interface "mraidHostBridge"
// (MraidAdController); Java sends events back through mraidController.triggerEvent(name, args).
(function () {
    var bridge = window.mraidHostBridge;
    var listeners = {};

    function parse(json) {
        return json ? JSON.parse(json) : {};
    }

    function fire(name, args) {
        var list = (listeners[name] || []).slice();
        for (var i = 0; i < list.length; i++) {
            try {
                list[i].apply(null, args);
            } catch (e) {
                console.log("mraid listener for " + name + " failed: " + e);
            }
        }
    }

    window.mraidController = {
        triggerEvent: function (name, args) {
            fire(name, args || []);
        }
    };

    window.mraid = {
        getVersion: function () { return bridge.getVersion(); },
        getState: function () { return bridge.getState(); },
        isViewable: function () { return bridge.isViewable(); },
        getPlacementType: function () { return bridge.getPlacementType(); },
        supports: function (feature) { return bridge.supports(feature); },

        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
        },
        removeEventListener: function (event, listener) {
            if (!listener) {
                delete listeners[event];
                return;
            }
            var list = listeners[event] || [];
            var i = list.indexOf(listener);
            if (i >= 0) {
                list.splice(i, 1);
            }
        },

        open: function (url) { bridge.open(url); },
        close: function () { bridge.close(); },
        unload: function () { bridge.unload(); },
        // The host has no expanded state: expand only reports an error.
        expand: function () { fire("error", ["expand is not supported", "expand"]); },
        resize: function () { return bridge.resize(); },
        useCustomClose: function (value) { bridge.useCustomClose(!!value); },
        playVideo: function (url) { bridge.playVideo(url); },
        createCalendarEvent: function (event) { bridge.createCalendarEvent(JSON.stringify(event)); },

        getExpandProperties: function () { return parse(bridge.getExpandProperties()); },
        setExpandProperties: function (props) { bridge.setExpandProperties(JSON.stringify(props)); },
        getOrientationProperties: function () { return parse(bridge.getOrientationProperties()); },
        setOrientationProperties: function (props) { bridge.setOrientationProperties(JSON.stringify(props)); },
        getCurrentAppOrientation: function () { return parse(bridge.getCurrentAppOrientation()); },
        getCurrentPosition: function () { return parse(bridge.getCurrentPosition()); },
        getDefaultPosition: function () { return parse(bridge.getDefaultPosition()); },
        getMaxSize: function () { return parse(bridge.getMaxSize()); },
        getScreenSize: function () { return parse(bridge.getScreenSize()); }
    };

    // The page holding this script has loaded: the host may show the ad. A page that asked for
    // fallback.js before this is not marked loaded (HtmlAd.adLoaded).
    if (document.readyState === "complete") {
        bridge.adLoaded();
    } else {
        window.addEventListener("load", function () {
            bridge.adLoaded();
        });
    }
})();
