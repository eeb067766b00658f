/*
 * Shared by the dynamic screens: the native bridge, byte formatting and the small builders that
 * draw text rows and bars.
 *
 * The app registers its bridge as window.meltelio_js_api_for_android; a page opened without it
 * (in a desktop browser, say) shows a note instead of data.
 */
var meltelio = (function () {
  var KB = 1024, MB = KB * 1024, GB = MB * 1024;

  function api() {
    return window.meltelio_js_api_for_android || null;
  }

  /* Bytes whole, larger units with one decimal: 500 gives "500 B", 1536 gives "1.5 KB". */
  function formatBytes(bytes) {
    if (bytes < 0) {
      return '-' + formatBytes(-bytes);
    }
    if (bytes >= GB) {
      return (bytes / GB).toFixed(1) + ' GB';
    }
    if (bytes >= MB) {
      return (bytes / MB).toFixed(1) + ' MB';
    }
    if (bytes >= KB) {
      return (bytes / KB).toFixed(1) + ' KB';
    }
    return Math.round(bytes) + ' B';
  }

  /* Whole percent of part in total, 0 when total is 0. */
  function percent(part, total) {
    return total > 0 ? Math.round(100 * part / total) : 0;
  }

  function element(tag, className, text) {
    var result = document.createElement(tag);
    if (className) {
      result.className = className;
    }
    if (text !== undefined && text !== null) {
      result.appendChild(document.createTextNode(String(text)));
    }
    return result;
  }

  /* A horizontal bar filled to fraction (0..1) of its width. */
  function bar(fraction, fillClass) {
    var track = element('div', 'bar');
    var fill = element('div', 'bar-fill ' + (fillClass || ''));
    fill.style.width = (100 * Math.max(0, Math.min(1, fraction || 0))) + '%';
    track.appendChild(fill);
    return track;
  }

  /* The app's icon as an img, or null when the app has none to give. */
  function appIcon(appKey) {
    var bridge = api();
    var uri = bridge && appKey ? bridge.getAppIconUri(appKey) : null;
    if (!uri) {
      return null;
    }
    var img = element('img', 'app-icon');
    img.src = uri;
    img.alt = '';
    return img;
  }

  function clear(node) {
    while (node.firstChild) {
      node.removeChild(node.firstChild);
    }
  }

  /* Tells the app that the page has drawn its data. */
  function loadFinished() {
    var bridge = api();
    if (bridge) {
      bridge.loadFinished();
    }
  }

  function showNoBridge(node) {
    clear(node);
    node.appendChild(element('p', 'note', 'No data: this page shows data only inside the app.'));
  }

  return {
    api: api,
    formatBytes: formatBytes,
    percent: percent,
    element: element,
    bar: bar,
    appIcon: appIcon,
    clear: clear,
    loadFinished: loadFinished,
    showNoBridge: showNoBridge
  };
})();
