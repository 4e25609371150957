window.mraid = { getVersion: function () { return '3.0'; }, getState: function () { return 'default'; } };
