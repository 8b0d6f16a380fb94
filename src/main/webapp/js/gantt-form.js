// Sends a settings form to its servlet as the pages' other calls go: by XMLHttpRequest with the
// page's gantt-token, which JiraServletFilter accepts once the page's JWT has expired.
function ganttSave(form, token) {
	var query = [];
	for (var i = 0; i < form.elements.length; i++) {
		var e = form.elements[i];
		if (e.name && !e.disabled && (!/checkbox|radio/.test(e.type) || e.checked)) {
			query.push(encodeURIComponent(e.name) + "=" + encodeURIComponent(e.value));
		}
	}
	var xhr = new XMLHttpRequest();
	xhr.open("GET", form.action + "?" + query.join("&"));
	xhr.setRequestHeader("X-Requested-With", "XMLHttpRequest");
	xhr.setRequestHeader("gantt-token", token);
	xhr.send();
	return false;
}
