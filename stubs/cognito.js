// Stand-in for Amazon Cognito Identity, a sign-in service that can't be had here. It answers the
// two calls the app's credentials provider makes: GetId (a new identity id) and
// GetCredentialsForIdentity (temporary credentials for an identity it made).
var http = require('http')
var crypto = require('crypto')

var identities = {}

function newId () {
  return crypto.randomBytes(8).toString('hex').toUpperCase()
}

var operations = {
  GetId: function (req) {
    var id = req.IdentityPoolId.split(':')[0] + ':' + crypto.randomUUID()
    identities[id] = true
    return { IdentityId: id }
  },
  GetCredentialsForIdentity: function (req) {
    if (!identities[req.IdentityId]) return null
    return {
      IdentityId: req.IdentityId,
      Credentials: {
        AccessKeyId: 'ASIA' + newId(), SecretKey: newId() + newId(), SessionToken: newId() + newId(),
        Expiration: Math.floor(Date.now() / 1000) + 3600
      }
    }
  }
}

module.exports = function () {
  return http.createServer(function (httpReq, res) {
    var body = ''
    httpReq.on('data', function (chunk) { body += chunk })
    httpReq.on('end', function () {
      var op = (httpReq.headers['x-amz-target'] || '').split('.')[1]
      var status = 200, out
      try {
        out = operations.hasOwnProperty(op) ? operations[op](JSON.parse(body)) : undefined
        if (out === undefined) {
          status = 400
          out = { __type: 'InvalidParameterException', message: 'Unknown operation: ' + op }
        }
        else if (out === null) {
          status = 400
          out = { __type: 'ResourceNotFoundException', message: 'Identity not found' }
        }
      }
      catch (e) {
        status = 400
        out = { __type: 'InvalidParameterException', message: e.message }
      }
      res.writeHead(status, { 'Content-Type': 'application/x-amz-json-1.1' })
      res.end(JSON.stringify(out))
    })
  })
}
