// The page side of the web bridge: a page calls the app with kgobridge:// URLs; the app answers
// through kgoBridge.nativeAPICallback(id, error, response), which the app's polling script
// (KGO_WEB_BRIDGE_JAVASCRIPT_INIT) evaluates.
var kgoBridge = {
    handlers: {},
    nativeAPICallback: function (id, error, response) {
        var handler = kgoBridge.handlers[id];
        if (handler) {
            handler(error, response);
        }
    }
};

function showAnswer(error, response) {
    document.getElementById('answer').textContent = error ? error.title + ': ' + error.message
            : JSON.stringify(response);
}
kgoBridge.handlers[1] = showAnswer;
