/* The networks table's enable switches: turning one on starts its network (POST .../up), off stops it (.../down). */
document.addEventListener('change', function(event) {
	var input = event.target;
	if (!input.classList.contains('enableDisableNet'))
		return;
	input.disabled = true;
	fetch('/app/api/vpn/' + encodeURIComponent(input.dataset.net) + (input.checked ? '/up' : '/down'), { method: 'POST', credentials: 'same-origin' })
		.then(function(response) {
			if (!response.ok)
				alert('The network could not be ' + (input.checked ? 'started' : 'stopped') + ' (' + response.status + ').');
		})
		.finally(function() {
			location.reload();
		});
});
