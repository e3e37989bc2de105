@echo off
rem Runs start-server.ps1 from this folder with Windows PowerShell, passing the arguments on.
cd /d "%~dp0"
powershell.exe -NoProfile -ExecutionPolicy Bypass -File "%~dp0start-server.ps1" %*
exit /b %ERRORLEVEL%
