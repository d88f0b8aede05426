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

/* The device status page's delete button: deletes the device through the owner's session, then shows the devices. */
document.addEventListener('click', function(event) {
	var button = event.target.closest('#deleteDevice');
	if (!button || !confirm(button.textContent + '?'))
		return;
	button.disabled = true;
	fetch('/vpn-deauthorize?delete=true&uuid=' + encodeURIComponent(button.dataset.uuid), { credentials: 'same-origin', headers: { 'X-CSRF-Token': button.dataset.csrftoken } })
		.then(function(response) {
			if (response.ok)
				location.href = '/app/ui/vpn-devices';
			else {
				alert('The device could not be deleted (' + response.status + ').');
				button.disabled = false;
			}
		});
});
