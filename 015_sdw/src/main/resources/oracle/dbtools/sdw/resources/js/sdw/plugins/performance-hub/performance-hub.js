document.getElementById("hub").textContent = "Performance hub ready at " + new Date().toLocaleTimeString();
