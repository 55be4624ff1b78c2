// Stand-in for the ad service's mraid.js: the MRAID calls an article page makes, answered as a page without ads.
window.mraid = {
  getState: function () { return "default"; },
  addEventListener: function () {},
  removeEventListener: function () {},
  open: function (url) { window.location.href = url; }
};
window.richie = window.richie || {};
