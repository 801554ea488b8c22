/*
 * MaxoRhScanCore: the document scanner's engine. page() turns a camera frame into a document page
 * (greyscale, contrast stretched between the 2nd and 98th percentile of the brightness) and
 * encodes it as JPEG; pdf() builds a PDF with one JPEG image a page, fitted to A4.
 */
(function (root) {
  "use strict";

  var MAX_SIDE = 1600;

  /** Draws source (video, image or canvas) on a canvas and cleans it up as a document page. */
  function page(source, quality) {
    var w = source.videoWidth || source.naturalWidth || source.width;
    var h = source.videoHeight || source.naturalHeight || source.height;
    var s = Math.min(1, MAX_SIDE / Math.max(w, h));
    var c = document.createElement("canvas");
    c.width = Math.round(w * s);
    c.height = Math.round(h * s);
    var g = c.getContext("2d");
    g.drawImage(source, 0, 0, c.width, c.height);
    var img = g.getImageData(0, 0, c.width, c.height), d = img.data, n = d.length / 4;
    var hist = new Array(256).fill(0), grey = new Uint8Array(n);
    for (var i = 0; i < n; i++) {
      var y = Math.round(0.299 * d[i * 4] + 0.587 * d[i * 4 + 1] + 0.114 * d[i * 4 + 2]);
      grey[i] = y;
      hist[y]++;
    }
    var lo = 0, hi = 255, acc = 0;
    while (lo < 255 && (acc += hist[lo]) < n * 0.02) lo++;
    acc = 0;
    while (hi > 0 && (acc += hist[hi]) < n * 0.02) hi--;
    var span = Math.max(1, hi - lo);
    for (i = 0; i < n; i++) {
      var v = Math.max(0, Math.min(255, Math.round((grey[i] - lo) * 255 / span)));
      d[i * 4] = d[i * 4 + 1] = d[i * 4 + 2] = v;
      d[i * 4 + 3] = 255;
    }
    g.putImageData(img, 0, 0);
    var url = c.toDataURL("image/jpeg", quality || 0.82);
    return { canvas: c, width: c.width, height: c.height, jpeg: fromBase64(url.substring(url.indexOf(",") + 1)) };
  }

  function fromBase64(b64) {
    var bin = atob(b64), out = new Uint8Array(bin.length);
    for (var i = 0; i < bin.length; i++) out[i] = bin.charCodeAt(i);
    return out;
  }

  function toBase64(bytes) {
    var bin = "";
    for (var i = 0; i < bytes.length; i += 0x8000) bin += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    return btoa(bin);
  }

  /** A PDF of the pages: each an A4 page with its JPEG fitted and centred. */
  function pdf(pages) {
    var parts = [], offsets = [], size = 0;
    function put(x) {
      var b = typeof x === "string" ? ascii(x) : x;
      parts.push(b);
      size += b.length;
    }
    function obj(num, body, stream) {
      offsets[num] = size;
      put(num + " 0 obj\n" + body);
      if (stream) { put("\nstream\n"); put(stream); put("\nendstream"); }
      put("\nendobj\n");
    }
    put("%PDF-1.4\n");
    var kids = [];
    for (var i = 0; i < pages.length; i++) kids.push((3 + i * 3) + " 0 R");
    obj(1, "<< /Type /Catalog /Pages 2 0 R >>");
    obj(2, "<< /Type /Pages /Kids [" + kids.join(" ") + "] /Count " + pages.length + " >>");
    for (i = 0; i < pages.length; i++) {
      var p = pages[i], n = 3 + i * 3;
      var s = Math.min(555 / p.width, 802 / p.height), w = p.width * s, h = p.height * s;
      var draw = "q " + w.toFixed(2) + " 0 0 " + h.toFixed(2) + " " + ((595 - w) / 2).toFixed(2) + " " + ((842 - h) / 2).toFixed(2) + " cm /Im0 Do Q";
      obj(n, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /XObject << /Im0 " + (n + 1) + " 0 R >> >> /Contents " + (n + 2) + " 0 R >>");
      obj(n + 1, "<< /Type /XObject /Subtype /Image /Width " + p.width + " /Height " + p.height +
        " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + p.jpeg.length + " >>", p.jpeg);
      obj(n + 2, "<< /Length " + draw.length + " >>", draw);
    }
    var count = 3 + pages.length * 3, xref = size;
    var table = "xref\n0 " + count + "\n0000000000 65535 f \n";
    for (i = 1; i < count; i++) table += ("000000000" + offsets[i]).slice(-10) + " 00000 n \n";
    put(table + "trailer\n<< /Size " + count + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
    var out = new Uint8Array(size), at = 0;
    for (i = 0; i < parts.length; i++) { out.set(parts[i], at); at += parts[i].length; }
    return out;
  }

  function ascii(s) {
    var b = new Uint8Array(s.length);
    for (var i = 0; i < s.length; i++) b[i] = s.charCodeAt(i) & 0xff;
    return b;
  }

  root.MaxoRhScanCore = { version: "1.0", page: page, pdf: pdf, toBase64: toBase64, fromBase64: fromBase64 };
})(this);
