/*
 * A small modal window for the pages written by HtmlPage (see HtmlOverlayManager).
 *
 * Modal.open({content: '<p>html</p>', draggable: true}) shows the content in a window over a
 * transparent backdrop; a click on the backdrop or on the window's 'X' closes it.
 * With draggable, the window can be moved by its title bar. Modal.close() closes it.
 * The look comes from jsmodal-light.css.
 */
var Modal = (function () {
	var backdrop = null;
	var win = null;

	function close() {
		if (win !== null) {
			document.body.removeChild(backdrop);
			document.body.removeChild(win);
			backdrop = null;
			win = null;
		}
	}

	function makeDraggable(bar) {
		bar.className += ' modal-draggable';
		bar.onmousedown = function (e) {
			var dx = e.clientX - win.offsetLeft;
			var dy = e.clientY - win.offsetTop;
			function move(ev) {
				win.style.left = (ev.clientX - dx) + 'px';
				win.style.top = (ev.clientY - dy) + 'px';
			}
			function stop() {
				document.removeEventListener('mousemove', move);
				document.removeEventListener('mouseup', stop);
			}
			document.addEventListener('mousemove', move);
			document.addEventListener('mouseup', stop);
			e.preventDefault();
		};
	}

	function open(options) {
		close();

		backdrop = document.createElement('div');
		backdrop.className = 'modal-overlay';
		backdrop.onclick = close;

		win = document.createElement('div');
		win.className = 'modal-container';

		var bar = document.createElement('div');
		bar.className = 'modal-header';
		var x = document.createElement('a');
		x.className = 'modal-close';
		x.href = 'javascript:void(0);';
		x.innerHTML = '&times;';
		x.onclick = close;
		bar.appendChild(x);

		var content = document.createElement('div');
		content.className = 'modal-content';
		content.innerHTML = options.content;

		win.appendChild(bar);
		win.appendChild(content);
		document.body.appendChild(backdrop);
		document.body.appendChild(win);

		win.style.left = Math.max(0, (window.innerWidth - win.offsetWidth) / 2) + 'px';
		win.style.top = Math.max(0, (window.innerHeight - win.offsetHeight) / 3) + 'px';

		if (options.draggable) {
			makeDraggable(bar);
		}
	}

	return {open: open, close: close};
})();
