# Starts the server in this folder and supervises it for SpeedrunRNG's world reset: after a shutdown
# that left plugins/SpeedrunRNG/reset-request.json, it deletes that world and starts the server again.
# Usage: .\start-server.ps1 [-ServerJar paper.jar] [-JavaCommand java] [-JavaArguments '-Xms2G','-Xmx4G']
param(
    [string]$ServerJar = "paper.jar",
    [string]$JavaCommand = "java",
    [string[]]$JavaArguments = @("-Xms2G", "-Xmx4G")
)

$ErrorActionPreference = "Stop"
Set-Location -LiteralPath $PSScriptRoot
$dataFolder = Join-Path $PSScriptRoot "plugins\SpeedrunRNG"
$runtimeFile = Join-Path $dataFolder "supervisor-runtime.json"
$requestFile = Join-Path $dataFolder "reset-request.json"

while ($true) {
    # The plugin allows a reset only while this file names this script and a live process.
    New-Item -ItemType Directory -Force -Path $dataFolder | Out-Null
    [ordered]@{ script = "start-server.ps1"; supervisorPid = $PID } | ConvertTo-Json |
        Set-Content -LiteralPath $runtimeFile -Encoding UTF8

    & $JavaCommand @JavaArguments -jar $ServerJar nogui
    $exitCode = $LASTEXITCODE

    if (-not (Test-Path -LiteralPath $requestFile)) {
        Remove-Item -LiteralPath $runtimeFile -Force -ErrorAction SilentlyContinue
        exit $exitCode
    }

    try {
        $request = Get-Content -LiteralPath $requestFile -Raw | ConvertFrom-Json
    } catch {
        Write-Host "Cannot read $requestFile; it is left in place and nothing was deleted: $_"
        exit 1
    }
    if ($request.schemaVersion -ne 1 -or [string]::IsNullOrWhiteSpace($request.worldName)) {
        Write-Host "Reset request of schemaVersion '$($request.schemaVersion)' is not supported; it is left in place and nothing was deleted."
        exit 1
    }

    # Player data and advancements live inside the world folder, so they go with it.
    foreach ($folder in @($request.worldName, "$($request.worldName)_nether", "$($request.worldName)_the_end")) {
        $path = Join-Path $PSScriptRoot $folder
        if (Test-Path -LiteralPath $path) {
            Remove-Item -LiteralPath $path -Recurse -Force
        }
    }
    Remove-Item -LiteralPath $requestFile -Force
    Write-Host ("Carried out world reset $($request.requestId) requested at $($request.requestedAt); " +
        "$(@($request.players).Count) player(s) will be moved to the new spawn on their next join. Restarting.")
}
