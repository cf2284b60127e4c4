// Stores 'respuesta' as name-page-date (e.g. "Caso A-fase1-05/03/2024") for the "guardar" link.
function guardarCaso(pagina) {
  var campo = document.getElementById('caso');
  var nombre = campo.value.replace(/[-"\\<>]/g, ' ').trim();
  if (!nombre) { campo.focus(); return false; }
  var d = new Date();
  var fecha = ('0' + d.getDate()).slice(-2) + '/' + ('0' + (d.getMonth() + 1)).slice(-2) + '/' + d.getFullYear();
  localStorage.setItem('respuesta', nombre + '-' + pagina + '-' + fecha);
  return true;
}
