/*
 * Results pages: the cells, headers and links of columns that hold no flagged value have class
 * "Unflagged". hideUnusedColumns() hides them and shows the "Show all columns" link
 * (id ShowUnusedColumns); showUnusedColumns() shows them again and hides that link.
 */
function setDisplay(selector, display) {
	var elements = document.querySelectorAll(selector);
	for (var i = 0; i < elements.length; i++) {
		elements[i].style.display = display;
	}
}

function showUnusedColumns() {
	setDisplay('.Unflagged', '');
	setDisplay('#ShowUnusedColumns', 'none');
}

function hideUnusedColumns() {
	setDisplay('.Unflagged', 'none');
	setDisplay('#ShowUnusedColumns', '');
}
