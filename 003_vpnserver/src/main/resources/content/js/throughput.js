/* The live throughput gauges of the dashboard: every second /vpn-graph/throughput-summary fills each gauge with the
 * rate of the "*" summary (against its data-speed in MB/s) and its table with each row's total and rate; the "In"
 * gauge shows received bytes, the "Out" gauge sent ones. */
(function() {
	function bytes(n) {
		var units = ['B', 'KB', 'MB', 'GB', 'TB'], i = 0;
		while (n >= 1024 && i < units.length - 1) {
			n /= 1024;
			i++;
		}
		return n.toFixed(i ? 1 : 0) + ' ' + units[i];
	}

	function update() {
		fetch('/vpn-graph/throughput-summary', { credentials: 'same-origin' })
			.then(function(response) {
				return response.ok ? response.json() : {};
			})
			.then(function(summaries) {
				document.querySelectorAll('.throughput-gauge').forEach(function(gauge) {
					var out = gauge.id.indexOf('Out') !== -1;
					var rate = function(s) { return s ? (out ? s.txBps : s.rxBps) : 0; };
					var total = function(s) { return s ? (out ? s.tx : s.rx) : 0; };
					var now = rate(summaries['*']);
					var meter = gauge.querySelector('meter') || gauge.appendChild(document.createElement('meter'));
					var label = gauge.querySelector('span') || gauge.appendChild(document.createElement('span'));
					meter.max = Number(gauge.dataset.speed) * 1024 * 1024 || Math.max(now, 1);
					meter.value = Math.min(now, meter.max);
					label.textContent = bytes(now) + '/s';
					document.querySelectorAll('#' + gauge.id + 'Table tr[data-iface]').forEach(function(row) {
						var s = summaries[row.dataset.iface];
						row.querySelector('.summary-total').textContent = bytes(total(s));
						row.querySelector('.summary-speed').textContent = bytes(rate(s)) + '/s';
					});
				});
			})
			.finally(function() {
				setTimeout(update, 1000);
			});
	}

	if (document.readyState === 'loading')
		document.addEventListener('DOMContentLoaded', update);
	else
		update();
})();
