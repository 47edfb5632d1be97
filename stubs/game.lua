-- Stand-in for the game's Lua block API, so that a generated build script can run under a
-- plain Lua interpreter: the player stands at 0,0,0, and every block set is recorded in the
-- global table `placed` as {x, y, z, id, data}.
placed = {}

Player = {}
function Player:getPosition(uin)
  return 0, 0, 0, 0
end

Block = {}
function Block:setBlockAll(x, y, z, id, data)
  placed[#placed + 1] = {x, y, z, id, data}
  return 0
end
