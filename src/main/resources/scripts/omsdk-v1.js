// Placeholder for the Open Measurement SDK script (the real script is not available): a minimal no-op.
(function () {})();
