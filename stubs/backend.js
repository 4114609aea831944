// Stand-in for the FlyLow app's JSON back end (Config.getJsonUrl()), which can't be had here.
// It does the real work in memory: users, their drones, flight logs, flight minutes and the
// open flights near a place. Every request is a JSON POST with an "action".
var http = require('http')
var crypto = require('crypto')

var NEAR_KM = 10

var users = {}     // email -> { id, email, devices }
var drones = []    // { id, userId, nick, model, sn, podate, obs, registration_id }
var flylogs = []   // { id, userId, droneId, lat, lon, start, end }

function error (message) {
  return { status: 'ERROR', message: message }
}

function distanceKm (lat1, lon1, lat2, lon2) {
  var rad = Math.PI / 180
  var a = Math.pow(Math.sin((lat2 - lat1) * rad / 2), 2) +
    Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.pow(Math.sin((lon2 - lon1) * rad / 2), 2)
  return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
}

function register (req) {
  if (!req.users_email || !req.drones_nick || !req.drones_sn) {
    return { register: 'ERROR', message: 'E-mail, nick and serial number are required' }
  }
  var user = users[req.users_email]
  if (!user) {
    user = users[req.users_email] = { id: Object.keys(users).length + 1, email: req.users_email, devices: [] }
  }
  if (req.devices_device && user.devices.indexOf(req.devices_device) < 0) user.devices.push(req.devices_device)
  var userId = String(user.id)
  if (drones.some(function (d) { return d.userId === user.id && d.sn === req.drones_sn })) {
    return { register: 'Existing', userId: userId, message: 'This drone is already registered' }
  }
  drones.push({
    id: drones.length + 1, userId: user.id, nick: req.drones_nick, model: req.drones_id_model,
    sn: req.drones_sn, podate: req.drones_podate, obs: req.drones_obs,
    registration_id: crypto.randomBytes(4).toString('hex').toUpperCase()
  })
  return { register: 'OK', userId: userId }
}

function userDrone (user, droneId) {
  return drones.find(function (d) { return d.userId === user.id && d.id === Number(droneId) })
}

var actions = {
  getMyDrones: function (user) {
    var mine = drones.filter(function (d) { return d.userId === user.id }).map(function (d) {
      return { id: String(d.id), nick: d.nick, registration_id: d.registration_id }
    })
    return { status: 'OK', dronesCnt: String(mine.length), drones: mine }
  },
  startFly: function (user, req) {
    if (!userDrone(user, req.flylogs_id_drone)) return error('This drone is not yours')
    var log = {
      id: flylogs.length + 1, userId: user.id, droneId: Number(req.flylogs_id_drone),
      lat: Number(req.latitude), lon: Number(req.longitude), start: Date.now(), end: null
    }
    flylogs.push(log)
    return { status: 'OK', id_log: String(log.id) }
  },
  endFly: function (user, req) {
    var log = flylogs.find(function (l) {
      return l.id === Number(req.id_flylog) && l.userId === user.id && l.end === null &&
        l.droneId === Number(req.flylogs_id_drone)
    })
    if (!log) return error('No such open flight')
    log.end = Date.now()
    return { status: 'OK' }
  },
  getTotalFlighTime: function (user, req) {
    var ms = flylogs.filter(function (l) {
      return l.userId === user.id && l.droneId === Number(req.id_drone) && l.end !== null
    }).reduce(function (sum, l) { return sum + l.end - l.start }, 0)
    return { status: 'OK', flightTime: Math.floor(ms / 60000) }
  },
  getNearDroneCnt: function (user, req) {
    var lat = Number(req.latitude), lon = Number(req.longitude)
    var near = flylogs.filter(function (l) {
      return l.end === null && l.userId !== user.id && distanceKm(lat, lon, l.lat, l.lon) <= NEAR_KM
    })
    return { status: 'OK', dronesCnt: String(near.length) }
  }
}

function answer (req) {
  if (req.action === 'register') return register(req)
  if (!actions.hasOwnProperty(req.action)) return error('Unknown action: ' + req.action)
  var user = users[req.email]
  if (!user) return error('Unknown user: ' + req.email)
  return actions[req.action](user, req)
}

module.exports = function () {
  return http.createServer(function (httpReq, res) {
    var body = ''
    httpReq.on('data', function (chunk) { body += chunk })
    httpReq.on('end', function () {
      var out
      try {
        out = answer(JSON.parse(body))
      }
      catch (e) {
        out = error('Bad request: ' + e.message)
      }
      res.writeHead(200, { 'Content-Type': 'application/json' })
      res.end(JSON.stringify(out))
    })
  })
}
