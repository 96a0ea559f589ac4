/*
 * Tool tips for the cells of a page written by HtmlPage. A cell with a comment calls
 * toolTip('text') when the mouse enters it and toolTip() when the mouse leaves it;
 * the text is shown in <div id="toolTipLayer"> beside the mouse pointer.
 * initToolTips() is called by the onload attribute of the page body.
 */
var toolTipX = 0;
var toolTipY = 0;

function initToolTips() {
	var layer = document.getElementById('toolTipLayer');
	layer.style.right = 'auto';
	layer.style.maxWidth = '40em';
	layer.style.padding = '4px 6px';
	layer.style.border = '1px solid #888';
	layer.style.background = '#ffffe1';
	layer.style.color = '#000';
	layer.style.font = '12px sans-serif';
	layer.style.whiteSpace = 'pre-wrap';
	layer.style.zIndex = '900';
	document.addEventListener('mousemove', function (e) {
		toolTipX = e.pageX;
		toolTipY = e.pageY;
		layer.style.left = (toolTipX + 12) + 'px';
		layer.style.top = (toolTipY + 16) + 'px';
	});
}

function toolTip(text) {
	var layer = document.getElementById('toolTipLayer');
	if (layer === null) {
		return;
	}
	if (text === undefined) {
		layer.style.visibility = 'hidden';
		return;
	}
	layer.textContent = text;
	layer.style.left = (toolTipX + 12) + 'px';
	layer.style.top = (toolTipY + 16) + 'px';
	layer.style.visibility = 'visible';
}
