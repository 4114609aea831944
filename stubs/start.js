// Starts the FlyLow stand-ins on this machine: the JSON back end (port 8701), Cognito Identity
// (8702) and DynamoDB (dynalite, 8703), with the tables of src/main/resources/dynamodb-tables.json.
// With a command after it (node start.js mvn test) it runs that command, then stops them all and
// exits with the command's status; without one it runs until stopped.
var http = require('http')
var path = require('path')
var spawn = require('child_process').spawn
var dynalite = require('dynalite')

var tables = require(path.join(__dirname, '..', 'src', 'main', 'resources', 'dynamodb-tables.json'))

function listen (server, port) {
  return new Promise(function (resolve, reject) {
    server.once('error', reject)
    server.listen(port, '127.0.0.1', function () { resolve(server) })
  })
}

function createTable (table) {
  return new Promise(function (resolve, reject) {
    var req = http.request({
      host: '127.0.0.1', port: 8703, method: 'POST', path: '/',
      headers: {
        'Content-Type': 'application/x-amz-json-1.0',
        'X-Amz-Target': 'DynamoDB_20120810.CreateTable',
        'X-Amz-Date': '20200101T000000Z',
        Authorization: 'AWS4-HMAC-SHA256 Credential=local/20200101/us-east-1/dynamodb/aws4_request, ' +
          'SignedHeaders=host;x-amz-date, Signature=local'
      }
    }, function (res) {
      var body = ''
      res.on('data', function (chunk) { body += chunk })
      res.on('end', function () {
        if (res.statusCode === 200) resolve()
        else reject(new Error('CreateTable ' + table.TableName + ': ' + body))
      })
    })
    req.on('error', reject)
    req.end(JSON.stringify(table))
  })
}

Promise.all([
  listen(require('./backend')(), 8701),
  listen(require('./cognito')(), 8702),
  listen(dynalite({ createTableMs: 0, deleteTableMs: 0 }), 8703)
]).then(function (servers) {
  return Promise.all(tables.map(createTable)).then(function () { return servers })
}).then(function (servers) {
  console.log('FlyLow stand-ins ready on ports 8701, 8702, 8703')
  var command = process.argv.slice(2)
  if (command.length === 0) return
  var child = spawn(command[0], command.slice(1), { stdio: 'inherit' })
  child.on('exit', function (code) {
    servers.forEach(function (s) { s.close() })
    process.exit(code === null ? 1 : code)
  })
}).catch(function (e) {
  console.error(e.message)
  process.exit(1)
})
